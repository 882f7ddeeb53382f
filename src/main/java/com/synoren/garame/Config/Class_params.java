package com.synoren.garame.Config;

/** One parameter of a web-service request. */
public class Class_params {
    public String name;
    public String value;

    public Class_params(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
