/*
 * Constants for PayPal REST access: client id and secret, a consumer id and secret pair, the v1
 * API base address and the environment name.
 */
package com.synoren.garame.Config;

public class Config {
    public static final String PAYPAL_CLIENT_ID = "YOUR_PAYPAL_CLIENT_ID";
    public static final String PAYPAL_CLIENT_SECRET = "YOUR_PAYPAL_CLIENT_SECRET";
    public static final String CONSUMERID = "YOUR_CONSUMER_ID";
    public static final String CONSUMERSECRET = "YOUR_CONSUMER_SECRET";
    public static final String PAYPAL_LINK = "https://api.paypal.com/v1/";
    public static final String PAYPAL_ENV = "live";
}
