package com.oblarel.net.bean;

/**
 * The plain answer of a request that returns no data: an error code and a prompt for the user.
 */
public class NetValues {

    private String code;
    private String msg;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    /**
     * True when the server sent no error code, or code 0.
     */
    public boolean isOK() {
        return code == null || code.isEmpty() || "0".equals(code);
    }
}
