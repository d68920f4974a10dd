/*
 * Describes one chat message: its text, status and timestamp, thumbnail, image and audio links
 * with a duration, a file name, sender and receiver ids, a view type, an unread number and a
 * count. viewType starts at 1 and the other ints start at 0.
 */
package chat.aman.socialchatapp.model;

import com.google.firebase.database.IgnoreExtraProperties;

import java.io.Serializable;

@IgnoreExtraProperties
public class MessageInfo implements Serializable{

    /**
     * thumbnail has a setter but no getter, so it can only be written.
     */
    private String text,status,timestamp,thumbnail,imageUrl,audioUrl,fileName,senderId,receiverId;

    public int getDuration() {
        return duration;
    }

    private int viewType =1,duration,unread;
    /**
     * count is stored as text. setCount converts the number with String.valueOf and getCount
     * parses it back, so setCount(12) stores "12" and getCount returns 12.
     */
    private String count;

    public String getSenderId() {
        return senderId;
    }

    public void setCount(final int count) {
        this.count = String.valueOf(count);
    }

    public void setSenderId(final String senderId) {
        this.senderId = senderId;
    }

    /**
     * setCount must run before this. Until then count is null, and Integer.parseInt(null) throws
     * NumberFormatException.
     */
    public int getCount() {
        return Integer.parseInt(count);
    }

    public void setDuration(final int duration) {
        this.duration = duration;
    }

    public void setText(final String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    /**
     * The value is returned as is by getViewType, with no range check here.
     */
    public void setViewType(final int viewType) {
        this.viewType = viewType;
    }

    public void setTimestamp(final String timestamp) {
        this.timestamp = timestamp;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setUnread(final int unread) {
        this.unread = unread;
    }

    public void setReceiverId(String receiverId) {
        this.receiverId = receiverId;
    }

    public String getReceiverId() {
        return receiverId;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getAudioUrl() {
        return audioUrl;
    }

    public void setAudioUrl(String audioUrl) {
        this.audioUrl = audioUrl;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public int getViewType() {
        return viewType;
    }

    public String getFileName() {
        return fileName;
    }

    public int getUnread() {
        return unread;
    }
}
