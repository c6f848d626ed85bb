package com.lorvirix.schemes.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable so a scheduled message can travel in Intents and Bundles. Fields are package-private,
 * so classes in this package can set them directly.
 */
public class DelayedMessage implements Parcelable {

    int sequence;
    int priority;
    String message;
    String recipient;
    String subject;
    Network network;
    String sender;
    String contactId;
    long sendTime;
    long createdTime;
    int status;

    public DelayedMessage() {
    }

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    // Facebook and Twitter messages show the network's label instead of the message
    public String getDisplayName() {
        // For any other network, including a null one, the message text is returned, and that text
        // may itself be null.
        if (network == Network.FACEBOOK || network == Network.TWITTER) {
            return network.getLabel();
        }

        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getRecipient() {
        return recipient;
    }

    public void setRecipient(String recipient) {
        this.recipient = recipient;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public Network getNetwork() {
        return network;
    }

    public void setNetwork(Network network) {
        this.network = network;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getContactId() {
        return contactId;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    public long getSendTime() {
        return sendTime;
    }

    public void setSendTime(long sendTime) {
        this.sendTime = sendTime;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(long createdTime) {
        this.createdTime = createdTime;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * No file descriptors are written, so no special contents flags are reported.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order here is the wire format. The Parcel constructor reads the same fields in the
     * same order, so adding, removing or reordering a field must change both together.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(sequence);
        dest.writeInt(priority);
        dest.writeString(message);
        dest.writeString(recipient);
        dest.writeString(subject);
        // writeValue also accepts a null network, and readValue in the constructor gives null back
        // for it.
        dest.writeValue(network);
        dest.writeString(sender);
        dest.writeString(contactId);
        dest.writeLong(sendTime);
        dest.writeLong(createdTime);
        dest.writeInt(status);
    }

    /**
     * Reads the fields in the same order as {@link #writeToParcel(Parcel, int)} writes them.
     */
    protected DelayedMessage(Parcel in) {
        this.sequence = in.readInt();
        this.priority = in.readInt();
        this.message = in.readString();
        this.recipient = in.readString();
        this.subject = in.readString();
        this.network = (Network) in.readValue(Network.class.getClassLoader());
        this.sender = in.readString();
        this.contactId = in.readString();
        this.sendTime = in.readLong();
        this.createdTime = in.readLong();
        this.status = in.readInt();
    }


    public static final Parcelable.Creator<DelayedMessage> CREATOR = new Parcelable.Creator<DelayedMessage>() {

        @Override
        public DelayedMessage createFromParcel(Parcel in) {
            return new DelayedMessage(in);
        }

        @Override
        public DelayedMessage[] newArray(int size) {
            return new DelayedMessage[size];
        }
    };
}
