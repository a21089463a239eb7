package net.fenlenex.cms.view.beans;

/**
 * This bean contains information about each user in the addressee list.
 */
public class AddresseeListBean
{
    /**
     * Read-only after construction; there are no setters.
     */
    private long id;
    private String department;
    private String name;
    private String position;

    /**
     * This constructor sets the user's name, department, position and ID.
     * @param name
     * @param department
     * @param position
     * @param id
     */
    public AddresseeListBean(String name, String department, String position, long id)
    {
        // The argument order (name, department, position, id) differs from the field order.
        this.name = name;
        this.department = department;
        this.position = position;
        this.id = id;
    }

    /**
     * This method returns the user's department.
     */
    public String getDepartment()
    {
        return department;
    }

    /**
     * This method returns the user's name.
     */
    public String getName()
    {
        return name;
    }

    /**
     * This method returns the user's position.
     */
    public String getPosition()
    {
        return position;
    }

    /**
     * This method returns the user's ID.
     */
    public long getId()
    {
        return id;
    }
}
