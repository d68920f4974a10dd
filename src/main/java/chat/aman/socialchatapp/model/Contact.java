/*
 * Holds a contact whose name, email and phone are fixed at construction, plus age, nickname,
 * address and note that are set later. Only name, email, phone and age can be read back.
 */
package chat.aman.socialchatapp.model;

import com.google.firebase.database.IgnoreExtraProperties;

import java.io.Serializable;

@IgnoreExtraProperties
public class Contact implements Serializable{
    /**
     * Defaults to 0 until setAge is called.
     */
    int age ;

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    /**
     * These fields are package-private, so other classes in the model package can read them
     * directly as well as through the getters.
     */
    String name,email,phone,nickname,address;
    private String note;
    public Contact(String name, String email, String phone) {
        this.name = name;
        this.email=email;
        this.phone=phone;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getPhone() {
        return phone;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public int getAge() {
        return age;
    }
}
