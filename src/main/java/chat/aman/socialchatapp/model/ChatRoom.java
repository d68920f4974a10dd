/*
 * Models one chat room. Title, url and member count can be read and written, while unread count,
 * mute flag, status and last-active time are set-only. Firebase fills it through the no-argument
 * constructor and the setters and skips unknown children; the three-argument constructor builds
 * one in code.
 */
package chat.aman.socialchatapp.model;

import com.google.firebase.database.IgnoreExtraProperties;

import java.io.Serializable;

@IgnoreExtraProperties
public class ChatRoom implements Serializable{
    private String title,url;
    /**
     * status has no initializer, so it is 0 until setStatus runs; the two counts start at 0
     * explicitly.
     */
    private int unreadCount=0,memberCount=0,status;
    private boolean muted=false;
    private long lastActive;

    /**
     * Firebase's DataSnapshot.getValue needs this public no-argument constructor to create the
     * object before it calls the setters.
     */
    public ChatRoom() {
    }

    /**
     * The url comes before the title in the argument order, the reverse of the field declaration.
     */
    public ChatRoom(String url, String title, int memberCount) {
        this.url=url;
        this.title=title;
        this.memberCount=memberCount;
    }
    public String getUrl() {
        return url;
    }



    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    /**
     * lastActive, unreadCount, muted and status are set-only, so Firebase does not write them back.
     */
    public void setLastActive(long lastActive) {
        this.lastActive = lastActive;
    }
    public void setUrl(String url) {
        this.url = url;
    }
    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getTitle() {
        return title;
    }


    public void setMemberCount(int memberCount) {
        this.memberCount = memberCount;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getMemberCount() {
        return memberCount;
    }
}
