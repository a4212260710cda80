// Stands in for a member account of the maker's cloud server, which can't be had here.
// CloudServer loads these from stubs/cloud/members.properties; a test may add or change one with
// CloudServer.putMember.
package standin;

import java.util.Properties;

public class Member {
    /** The keys of a member, in the order get_member_order returns them (also the file's fields). */
    static final String[] KEYS = {"email", "password", "name", "phone", "address", "supplier",
            "mache_name", "mache_mac", "reg_date", "limits"};

    public String email = "", password = "", name = "", phone = "", address = "", supplier = "",
            mache_name = "", mache_mac = "", reg_date = "", limits = "true";

    public Member() {
    }

    public Member(String email, String password, String name, String limits) {
        this.email = email;
        this.password = password;
        this.name = name;
        this.limits = limits;
    }

    /** Reads member.n.* from the properties; null when member.n.email is absent. */
    static Member from(Properties p, int n) {
        String prefix = "member." + n + ".";
        if (p.getProperty(prefix + "email") == null) return null;
        Member m = new Member();
        for (String k : KEYS) m.set(k, p.getProperty(prefix + k, k.equals("limits") ? "true" : "").trim());
        return m;
    }

    String get(String key) {
        switch (key) {
            case "email": return email;
            case "password": return password;
            case "name": return name;
            case "phone": return phone;
            case "address": return address;
            case "supplier": return supplier;
            case "mache_name": return mache_name;
            case "mache_mac": return mache_mac;
            case "reg_date": return reg_date;
            case "limits": return limits;
            default: throw new IllegalArgumentException(key);
        }
    }

    void set(String key, String v) {
        switch (key) {
            case "email": email = v; break;
            case "password": password = v; break;
            case "name": name = v; break;
            case "phone": phone = v; break;
            case "address": address = v; break;
            case "supplier": supplier = v; break;
            case "mache_name": mache_name = v; break;
            case "mache_mac": mache_mac = v; break;
            case "reg_date": reg_date = v; break;
            case "limits": limits = v; break;
            default: throw new IllegalArgumentException(key);
        }
    }

    /** The fields by key. */
    java.util.Map<String, String> fields() {
        java.util.Map<String, String> f = new java.util.LinkedHashMap<>();
        for (String k : KEYS) f.put(k, get(k));
        return f;
    }

    static Member of(java.util.Map<String, String> f) {
        Member m = new Member();
        for (String k : KEYS) m.set(k, f.getOrDefault(k, ""));
        return m;
    }

    /** The member as a JSON object, every key but the password. */
    String toJson() {
        java.util.Map<String, String> f = fields();
        f.remove("password");
        return CloudServer.json(f);
    }
}
