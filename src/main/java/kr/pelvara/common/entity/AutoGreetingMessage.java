package kr.pelvara.common.entity;

public class AutoGreetingMessage {
    /**
     * A null id means the row is not stored yet. hasKey returns false for it, and updateKeyAfterInsert fills
     * it with the row id.
     */
    private Long id;

    private String message;

    public AutoGreetingMessage(Long id, String message) {
        this.id = id;
        this.message = message;
    }

    public AutoGreetingMessage() {
    }

    public Long getId() {
        return this.id;
    }

    public String getMessage() {
        return this.message;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
