package com.m800.sdk;

/**
 * An error reported by the SDK: a code (an {@link M800ErrorCode} ordinal or a server error code),
 * the domain it came from (an {@link M800ErrorDomain} name or a server error source) and a message.
 */
public class M800Error {

    public enum M800ErrorCode {
        None,
        Cancel,
        IllegalArgument,
        IllegalState,
        NotAuthorized,
        Redundant
    }

    public enum M800ErrorDomain {
        Connect,
        MUMS
    }

    private final int code;
    private final String domain;
    private final String message;

    public M800Error(int code, String domain, String message) {
        this.code = code;
        this.domain = domain;
        this.message = message;
    }

    public M800Error(int code, String message) {
        this(code, null, message);
    }

    public M800Error(M800ErrorCode code, String message) {
        this(code.ordinal(), null, message);
    }

    public int getCode() {
        return code;
    }

    public String getDomain() {
        return domain;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "M800Error{code=" + code + ", domain=" + domain + ", message=" + message + "}";
    }
}
