package com.oblarel.alipay;

/**
 * Builds the order text handed to the Alipay client. The order is signed by the server; its
 * signature comes in with the order.
 */
public class AlipayUtils {

    private static final String PARTNER = "YOUR_ALIPAY_PARTNER";
    private static final String SELLER = "YOUR_ALIPAY_SELLER";

    /**
     * The order text: each field as key="value", joined by "&", ending with the signature.
     */
    public static String getOrderInfo(String subject, String body, String price,
                                      String orderNumber, String notifyUrl, String appVersion,
                                      String sign) {
        StringBuilder order = new StringBuilder();
        order.append("partner=\"").append(PARTNER).append("\"");
        order.append("&seller_id=\"").append(SELLER).append("\"");
        order.append("&out_trade_no=\"").append(orderNumber).append("\"");
        order.append("&subject=\"").append(subject).append("\"");
        order.append("&body=\"").append(body).append("\"");
        order.append("&total_fee=\"").append(price).append("\"");
        order.append("&notify_url=\"").append(notifyUrl).append("\"");
        order.append("&service=\"mobile.securitypay.pay\"");
        order.append("&payment_type=\"1\"");
        order.append("&_input_charset=\"utf-8\"");
        order.append("&it_b_pay=\"30m\"");
        order.append("&appenv=\"system=android^version=").append(appVersion).append("\"");
        order.append("&sign=\"").append(sign).append("\"");
        order.append("&sign_type=\"RSA\"");
        return order.toString();
    }
}
