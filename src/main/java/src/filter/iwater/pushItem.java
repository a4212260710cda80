package src.filter.iwater;

/**
 * A push token as stored by pushItemDAO.
 */
public class pushItem {

    private long id;
    private String Token;

    public pushItem(long id, String token) {
        this.id = id;
        Token = token;
    }

    /**
     * 0 until stored. After pushItemDAO.insert it is the new row id, or -1 if the insert failed.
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
