/*
 * Holds one scheduled outgoing message so it can be passed between Android components inside a
 * Parcel. The message has a recipient, text, an optional subject and attachment, the network it is
 * sent through, a send time, a delay and a repetition count. Plain setters and getters fill and
 * read the fields, and the contact name is read only through getDisplayName. writeToParcel and the
 * Parcel constructor, reached through CREATOR, must visit the fields in the same order with the
 * same types, so a new field has to be added at the same position in both.
 */
package com.lorvirix.schemes.model;

import android.os.Parcel;
import android.os.Parcelable;

public class DelayedMessage implements Parcelable {

    int id;
    int requestCode;
    String contactName;
    String recipient;
    String message;
    /**
     * network may be null; writeValue stores a type marker with each value, so a null network is
     * written and read back like any other value.
     */
    Network network;
    String subject;
    String attachment;
    /**
     * sendTime and delay are written as longs with no unit or range check here; repetitions is a
     * plain int that may be zero or negative.
     */
    long sendTime;
    long delay;
    int repetitions;

    /**
     * Every field starts at its default: 0 for numbers and null for the strings and network, so
     * getDisplayName returns null until setContactName or setNetwork is called.
     */
    public DelayedMessage() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public void setRequestCode(int requestCode) {
        this.requestCode = requestCode;
    }

    // Facebook and Twitter messages show the network's label instead of the contact name
    public String getDisplayName() {
        // For any other network, including a null one, the contact name is returned, and it may
        // itself be null.
        if (network == Network.FACEBOOK || network == Network.TWITTER) {
            return network.getLabel();
        }

        return contactName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public String getRecipient() {
        return recipient;
    }

    public void setRecipient(String recipient) {
        this.recipient = recipient;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Network getNetwork() {
        return network;
    }

    public void setNetwork(Network network) {
        this.network = network;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getAttachment() {
        return attachment;
    }

    public void setAttachment(String attachment) {
        this.attachment = attachment;
    }

    public long getSendTime() {
        return sendTime;
    }

    public void setSendTime(long sendTime) {
        this.sendTime = sendTime;
    }

    public long getDelay() {
        return delay;
    }

    public void setDelay(long delay) {
        this.delay = delay;
    }

    public int getRepetitions() {
        return repetitions;
    }

    public void setRepetitions(int repetitions) {
        this.repetitions = repetitions;
    }

    @Override
    public int describeContents() {
        // 0 because no field holds a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(requestCode);
        dest.writeString(contactName);
        dest.writeString(recipient);
        dest.writeString(message);
        dest.writeValue(network);
        dest.writeString(subject);
        dest.writeString(attachment);
        dest.writeLong(sendTime);
        dest.writeLong(delay);
        dest.writeInt(repetitions);
    }

    /**
     * Reads the fields in the same order as {@link #writeToParcel(Parcel, int)} writes them.
     */
    protected DelayedMessage(Parcel in) {
        this.id = in.readInt();
        this.requestCode = in.readInt();
        this.contactName = in.readString();
        this.recipient = in.readString();
        this.message = in.readString();
        // The enum's class loader lets readValue rebuild the Network that writeValue stored; if
        // the write and read orders drift apart, this cast meets a value of another type and
        // throws.
        this.network = (Network) in.readValue(Network.class.getClassLoader());
        this.subject = in.readString();
        this.attachment = in.readString();
        this.sendTime = in.readLong();
        this.delay = in.readLong();
        this.repetitions = in.readInt();
    }


    /**
     * Android looks up this static field by name when it unparcels a DelayedMessage; newArray
     * supplies typed arrays when whole arrays of messages are read.
     */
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
