package obvetra.application.evvolin.backend.model;

/**
 * 임의의 API에서 발생되는 exception에 대한 결과
 */
public class ErrorResult {
    /**
     * Neither field has a setter; both stay null unless the object is populated from outside.
     */
    private String code;
    private String message;

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
