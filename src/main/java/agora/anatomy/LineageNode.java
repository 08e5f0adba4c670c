/*
 * One entry in a file's lineage list: an id, a simple type name, a relation label such as "ref" or
 * "extends", and a depth level.
 */
package agora.anatomy;

public final class LineageNode {

    private final String id;
    private final String name;
    private final String relation;
    private final int level;

    public LineageNode(String id, String name, String relation, int level) {
        this.id = id;
        this.name = name;
        this.relation = relation;
        // Values below 1 are raised to 1, so a level of 0 or less is stored as 1.
        this.level = Math.max(1, level);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getRelation() {
        return relation;
    }

    public int getLevel() {
        return level;
    }
}
