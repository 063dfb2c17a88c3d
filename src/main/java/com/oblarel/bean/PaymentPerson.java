/*
 * A getter/setter holder for one payer's name, id, photo, pay date and price. price is a boxed
 * Double and may be null, unlike id, a long that defaults to 0; payDate is kept as unparsed text.
 */
package com.oblarel.bean;

public class PaymentPerson {

    private String name;
    private long id;
    private String photo;
    private String payDate;
    private Double price;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public String getPayDate() {
        return payDate;
    }

    public void setPayDate(String payDate) {
        this.payDate = payDate;
    }

    public Double getPrice() {
        return price;
    }

    public void setPrice(Double price) {
        this.price = price;
    }

}
