package core;

/**
 * What a rule is asked for; DEFAULT is the query with nothing given.
 */
public class Query {
    /**
     * One shared object stands for the empty query; Query has no fields.
     */
    public static final Query DEFAULT = new Query();
}
