// Stand-in for the ARTIK Cloud Java SDK (cloud.artik, not served by any registry): only the members the app calls,
// backed by the in-process cloud stand-in standin.cloud.StandInCloud.
package cloud.artik.model;

public class User {
    private final String id;
    private final String email;
    private final String fullName;
    private final Long createdOn;

    public User(String id, String email, String fullName, Long createdOn) {
        this.id = id;
        this.email = email;
        this.fullName = fullName;
        this.createdOn = createdOn;
    }

    public String getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    public String getFullName() {
        return fullName;
    }

    public Long getCreatedOn() {
        return createdOn;
    }
}
