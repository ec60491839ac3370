package app.group.model;

public class ErrorInfo {
    public final int code;
    public final int subcode;
    public final String message;
    public final String detail;
    public final String hint;

    /**
     * Parameters take hint before detail, while the fields list detail first.
     */
    public ErrorInfo(int code, int subcode, String message, String hint, String detail) {
        this.code = code;
        this.subcode = subcode;
        this.message = message;
        this.detail = detail;
        this.hint = hint;
    }

    /**
     * Same as the five-argument form with subcode fixed at 0.
     */
    public ErrorInfo(int code, String message, String hint, String detail) {
        this.code = code;
        this.message = message;
        this.hint = hint;
        this.detail = detail;
        this.subcode = 0;
    }
}
