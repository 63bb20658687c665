package galbetia.matrix;

/**
 * An error reported by the cloud, a device or the SDK itself. Gson reads it from the cloud's
 * error JSON, {"errorCode": 3515, "error": "..."}; a payload without a code reads as code 0.
 */
public class MatrixError extends Exception {
    public static final int NO_LOGIN = 1992;

    private int errorCode;
    private String error;

    /**
     * Used by Gson. errorCode stays 0 and error stays null when the JSON lacks them.
     */
    private MatrixError() {
    }

    public MatrixError(int errorCode, String error) {
        super(error);
        this.errorCode = errorCode;
        this.error = error;
    }

    /**
     * 1999 is the code for local failures such as I/O errors. The message is the cause's toString,
     * or "null".
     */
    public MatrixError(Throwable cause) {
        super(cause);
        this.errorCode = 1999;
        this.error = String.valueOf(cause);
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String getMessage() {
        // An error read by Gson has no super message, so the error field comes first.
        return error != null ? error : super.getMessage();
    }

    @Override
    public String toString() {
        return "MatrixError{errorCode=" + errorCode + ", error='" + getMessage() + "'}";
    }
}
