/*
 * Plain data holder for one push service: an int id, a name, a description and a sort value, each
 * written and read through its own getter and setter.
 */
package de.pelsavia.framework.module.push.utils;

/**
 * Ein Push-Service aus fetchServicesAndSubscriptions (Schalter im Push-Service-Screen).
 */
public class PushService {

    private int id;
    private String name;
    private String description;
    private String sort;

    public int getId() {
        return id;
    }

    /**
     * This setter takes a boxed Integer but stores it in an int, so passing null throws
     * NullPointerException on unboxing.
     */
    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getSort() {
        return sort;
    }

    public void setSort(String sort) {
        this.sort = sort;
    }
}
