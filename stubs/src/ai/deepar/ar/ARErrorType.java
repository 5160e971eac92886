package ai.deepar.ar;

/**
 * Stand-in for the DeepAR renderer's error kinds (the renderer is not served).
 */
public enum ARErrorType {
    DEBUG, INFO, WARNING, ERROR
}
