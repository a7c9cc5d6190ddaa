/*
 * Holds the fields of one mail as public values that the code which sends it fills in.
 */
package com.manageengine.servicedesk.mailutils;

/**
 * One mail to send.
 */
public class OutgoingMail {

    public String fromAddress;
    public String toAddress;
    public String ccAddress;
    public String subject;
    public String content;
    public String contentType;
    public String[] attachments;
    public Long userId;
}
