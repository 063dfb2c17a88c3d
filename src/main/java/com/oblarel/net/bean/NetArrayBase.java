package com.oblarel.net.bean;

import java.util.List;

/**
 * The envelope of an API answer with a list as payload; status 0 means success.
 */
public class NetArrayBase<T> {

    private int status;
    private String message;
    private List<T> data;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<T> getData() {
        return data;
    }

    public void setData(List<T> data) {
        this.data = data;
    }
}
