package cn.com.jallatec.xiaoka.communicate.Bean;

/**
 * A call of the phone's own call log, as shown in the call list.
 */
public class SystemPhoneBean {
    private String name;
    private String phoneNumber;
    private String duration;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }
}
