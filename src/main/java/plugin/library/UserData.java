package plugin.library;

/**
 * The merchant's account at the payment service, as Lua passes it to paymentPayme.
 */
public class UserData {
    private String token;
    private String login;
    private String password;
    private String email;
    private String phone;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    /** For the log: the password is left out. */
    @Override
    public String toString() {
        return "UserData{login=" + login + ", email=" + email + ", phone=" + phone + "}";
    }
}
