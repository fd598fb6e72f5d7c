/*
 * Holds SMTP server settings and the fields of one outgoing message. buildProperties turns host,
 * port and the auth flag into the mail.smtp.host, mail.smtp.port and mail.smtp.auth entries of a
 * Properties object. Recipients, sender, credentials, subject and content are only carried through
 * getters for the code that sends the mail.
 */
package com.garrevan.base.domain;

import java.util.Properties;

public class MailConfig {
    private String host;
    /**
     * Defaults are port "25", held as a string, and authentication on.
     */
    private String port = "25";
    private boolean auth = true;
    private String[] recipients;
    private String username;
    private String password;
    private String fromAddress;
    private String fromName;
    private String subject;
    private String content;

    public Properties buildProperties() {
        Properties properties = new Properties();
        // host must be set before this call, because Properties is a Hashtable and rejects a null
        // value with NullPointerException.
        properties.put("mail.smtp.host", host);
        properties.put("mail.smtp.port", port);
        // The flag is stored as the text "true" or "false".
        properties.put("mail.smtp.auth", auth ? "true" : "false");
        return properties;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public boolean isAuth() {
        return auth;
    }

    public void setAuth(boolean auth) {
        this.auth = auth;
    }

    public String[] getRecipients() {
        return recipients;
    }

    public void setRecipients(String[] recipients) {
        this.recipients = recipients;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getFromAddress() {
        return fromAddress;
    }

    public void setFromAddress(String fromAddress) {
        this.fromAddress = fromAddress;
    }

    public String getFromName() {
        return fromName;
    }

    public void setFromName(String fromName) {
        this.fromName = fromName;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
