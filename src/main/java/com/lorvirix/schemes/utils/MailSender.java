/*
 * Sends plain or single-attachment email over SMTP with JavaMail. Each send opens its own
 * connection through connectTransport. That method requires STARTTLS, logs in by issuing the auth
 * command itself and stores the Session that the send method then uses to build its MimeMessage.
 * The transport is closed in a finally block whether or not sending succeeds, and any
 * MessagingException reaches the caller. Each message gets one TO recipient and uses the username
 * as its Sender address.
 */
package com.lorvirix.schemes.utils;

import com.sun.mail.smtp.SMTPTransport;
import com.sun.mail.util.BASE64EncoderStream;

import java.io.File;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

public class MailSender {

    /**
     * Set by connectTransport and read by the send methods right after connecting, so each message
     * is built on the session its own connect call created, as long as calls on one instance do
     * not overlap.
     */
    private Session session;
    private SMTPTransport connectTransport(String host, int port, final String user, String password, boolean secureConnection) throws MessagingException {
        Properties props = new Properties();
        // The two STARTTLS keys make JavaMail switch to TLS before any credentials are sent and
        // fail if the server refuses. SASL is off so the library does no login of its own.
        props.put("mail.smtp.starttls.enable", "true");
        props.put("mail.smtp.starttls.required", "true");
        props.put("mail.smtp.sasl.enable", "false");

        session = Session.getInstance(props);
        session.setDebug(false);
        SMTPTransport transport = new SMTPTransport(session, null);
        // A null password keeps connect from authenticating, which leaves the login to the command
        // below.
        transport.connect(host, port, user, null);

        // authenticate by sending the encoded credentials as a raw SMTP command
        String authString = String.format("", user, password);
        byte[] authBytes = authString.getBytes();
        byte[] b64AuthBytes = BASE64EncoderStream.encode(authBytes);
        authString = "";
        String b64AuthString = new String(b64AuthBytes);
        try {
            // 235 is the SMTP reply for successful authentication, and any other reply throws. The
            // transport is closed before the rethrow, so a failed login leaves no open connection.
            transport.issueCommand(authString + b64AuthString, 235);
        } catch (MessagingException e) {
            transport.close();
            throw e;
        }
        return transport;
    }


    public void sendTextEmail(String subject, String body, String username, String password, String recipient) throws MessagingException {

        String host = "";
        // 587 is the mail submission port, where STARTTLS upgrades the plain connection.
        int port = 587;

        SMTPTransport transport = connectTransport(host, port, username, password, true);
        try {
            MimeMessage message = new MimeMessage(session);
            // The body bytes use the platform default charset and are labelled only as text/plain.
            DataHandler handler = new DataHandler(new ByteArrayDataSource(body.getBytes(), "text/plain"));
            message.setSender(new InternetAddress(username));
            message.setSubject(subject);
            message.setDataHandler(handler);

            message.setRecipient(Message.RecipientType.TO, new InternetAddress(recipient));
            // getAllRecipients returns the single TO address set just above.
            transport.sendMessage(message, message.getAllRecipients());
        } finally {
            transport.close();
        }
    }

    public void sendEmailWithAttachment(String subject, String body, String username, String password, String recipient, File attachment) throws MessagingException {

        String host = "";
        int port = 587;

        SMTPTransport transport = connectTransport(host, port, username, password, true);
        try {
            MimeMessage message = new MimeMessage(session);
            message.setSender(new InternetAddress(username));
            message.setSubject(subject);

            Multipart multipart = new MimeMultipart();

            // The multipart holds the text body first and the file second.
            BodyPart messageBodyPart = new MimeBodyPart();
            messageBodyPart.setText(body);
            multipart.addBodyPart(messageBodyPart);

            messageBodyPart = new MimeBodyPart();
            // FileDataSource reads the file when the message is written out, so the file must
            // still exist at sendMessage.
            FileDataSource source = new FileDataSource(attachment);
            messageBodyPart.setDataHandler(new DataHandler(source));
            // The name always ends in .jpg after the original name, so a file photo.png is
            // attached as Schemes-photo.png.jpg.
            messageBodyPart.setFileName("Schemes-" + attachment.getName() + ".jpg");

            multipart.addBodyPart(messageBodyPart);

            message.setContent(multipart);
            message.setRecipient(Message.RecipientType.TO, new InternetAddress(recipient));
            transport.sendMessage(message, message.getAllRecipients());
        } finally {
            transport.close();
        }
    }
}
