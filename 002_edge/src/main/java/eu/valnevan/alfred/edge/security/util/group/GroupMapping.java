package eu.valnevan.alfred.edge.security.util.group;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * The roles given to the members of one group.
 */
@Data
public class GroupMapping {

    private String group;
    private List<String> roles = new ArrayList<>();
}
