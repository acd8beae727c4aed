/*
 * Serializable row object for the ITEM table: an optional numeric id plus name, quantity and the
 * messageId tying it to a Message, whose getItemList loads items by that id through ItemDao.
 */
package com.dalrinex.models;

public class Item implements java.io.Serializable {

    private Long id;
    private String name;
    private String quantity;
    /**
     * Must be non-null before the item is stored, because ItemDao binds it unconditionally into a
     * NOT NULL column.
     */
    private String messageId;

    public Item() {
    }

    public Item(Long id) {
        this.id = id;
    }

    public Item(Long id, String name, String quantity, String messageId) {
        this.id = id;
        this.name = name;
        this.quantity = quantity;
        this.messageId = messageId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getQuantity() {
        return quantity;
    }

    public void setQuantity(String quantity) {
        this.quantity = quantity;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }
}
