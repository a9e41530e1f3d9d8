package com.motorola.ptt.conversation.attachment.contact;

/**
 * Class to hold contact phone numbers
 */
public class Phone {

    /**
     * Final fields make each Phone unchanged after construction.
     */
    private final String mTypeLabel;
    private final String mNumber;

    /**
     * Phone constructor
     * @param typeLabel Label for phone type
     * @param number Phone number
     */
    public Phone(String typeLabel, String number) {
        // Stored as given, with no null or format check, so either getter may return null.
        mTypeLabel = typeLabel;
        mNumber = number;
    }

    /**
     * Get the label for phone type
     * @return String containing phone type label
     */
    public String getTypeLabel() {
        return mTypeLabel;
    }

    /**
     * Get the phone number 
     * @return String containing the phone number
     */
    public String getNumber() {
        return mNumber;
    }
}
