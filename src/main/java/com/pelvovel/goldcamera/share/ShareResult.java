/*
 * Records the outcome of one share attempt: the method, a success flag, and an optional UI hint
 * for the caller to show. Each constructor sets at most one of the dialog and the toast, leaving
 * the other null.
 */
package com.pelvovel.goldcamera.share;

import com.pelvovel.cameraplus.sdk.common.DialogViewModel;
import com.pelvovel.cameraplus.sdk.common.ToastViewModel;

public class ShareResult {
    private ShareMethod shareMethod;
    /**
     * Set by every constructor. ShareDialogFragment reads only the dialog and toast, not this
     * flag.
     */
    private boolean success;
    private DialogViewModel dialogViewModel;
    private ToastViewModel toastViewModel;

    public ShareResult(ShareMethod shareMethod, boolean success) {
        this.shareMethod = shareMethod;
        this.success = success;
    }

    public ShareResult(ShareMethod shareMethod, boolean success, DialogViewModel dialogViewModel) {
        this.shareMethod = shareMethod;
        this.success = success;
        this.dialogViewModel = dialogViewModel;
    }

    public ShareResult(ShareMethod shareMethod, boolean success, ToastViewModel toastViewModel) {
        this.shareMethod = shareMethod;
        this.success = success;
        this.toastViewModel = toastViewModel;
    }

    public DialogViewModel getDialogViewModel() {
        return dialogViewModel;
    }

    public ShareMethod getShareMethod() {
        return shareMethod;
    }

    public ToastViewModel getToastViewModel() {
        return toastViewModel;
    }

    public boolean isSuccess() {
        return success;
    }
}
