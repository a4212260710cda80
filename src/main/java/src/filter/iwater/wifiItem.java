package src.filter.iwater;

/**
 * The Wi-Fi password given to the middle station, as stored by wifiItemDAO (the column is called
 * token, like the push table's).
 */
public class wifiItem {

    private long id;
    private String Token;

    public wifiItem(long id, String token) {
        this.id = id;
        Token = token;
    }

    /**
     * 0 until stored. After wifiItemDAO.insert it is the new row id, or -1 if the insert failed.
     */
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getToken() {
        return Token;
    }

    public void setToken(String token) {
        Token = token;
    }
}
