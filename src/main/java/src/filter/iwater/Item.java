/*
 * Holds one stored settings row: a database id plus six text fields that ItemDAO writes and reads
 * back in column order.
 */
package src.filter.iwater;

/**
 * A concrete POJO class of Item Entity
 */
public class Item {

    // Private variables
    private long id;
    /**
     * Exposed through getaccount and setaccount, and stored in the wname column.
     */
    private String Name;
    private String Password;
    private String Address;
    private String UsernameDb;
    private String Clock;
    private String Voice;


    // Not a default constructor
    public Item(long id,String name, String password, String address, String usernameDb, String clock,String voice) {

        // ItemDAO.insert does not write this id; it overwrites it with the row id the database
        // returns.
        this.id = id;
        Name = name;
        Password = password;
        Address = address;
        UsernameDb = usernameDb;
        Clock=clock;
        Voice=voice;
    }

    // Default constructor
    public Item() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getaccount() {
        return Name;
    }

    public String getPassword() {
        return Password;
    }
    public String getAddress() {
        return Address;
    }
    public String getUsernameDb() { return UsernameDb; }
    public String  getClock() { return Clock; }
    public String  getVoice() { return Voice; }


    // setters
    public void setaccount(String account) {
        this.Name = account;
    }

    public void setPassword(String password) {
        this.Password = password;
    }

    public void setAddress(String address) {
        this.Address = address;
    }
   public void setUsernameDb(String UsernameDb) { this.UsernameDb = UsernameDb; }
   public void setClock(String Clock) { this.Clock = Clock; }
   public void setVoice(String Voice) {  this.Voice = Voice; }




    // Print out the objects
    @Override
    public String toString() {
        // Used for logging; prints each text field as name='value' and the id unquoted.
        return "Item{" +
                ", id=" + id +" Name='" + Name + '\'' +
                ", Password='" + Password + '\'' +
                ", Address='" + Address + '\'' +
                ", UsernameDb='" + UsernameDb + '\'' +
                ", Clock='" + Clock + '\'' +
                ", Voice='" + Voice + '\'' +

                '}';
    }
}
