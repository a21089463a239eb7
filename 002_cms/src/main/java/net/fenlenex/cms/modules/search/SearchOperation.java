package net.fenlenex.cms.modules.search;

import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * This class represents search-operation and it using for determination of type
 * search-operation.
 */
public class SearchOperation implements Serializable {

    /* These constants represent own codes of operations */
    private static final int OR_OPERATION_CONSTANT = 1;
    private static final int AND_OPERATION_CONSTANT = 2;
    private static final int NOT_OPERATION_CONSTANT = 4;

    public static final SearchOperation OR = new SearchOperation(OR_OPERATION_CONSTANT);
    public static final SearchOperation AND = new SearchOperation(AND_OPERATION_CONSTANT);
    public static final SearchOperation NOT = new SearchOperation(NOT_OPERATION_CONSTANT);
    // It is own code of operation.
    private int constant;

    /**
     * Creates new instance of this class
     */
    private SearchOperation(int constant) {
        this.constant = constant;
    }

    protected Object readResolve() throws ObjectStreamException {
        SearchOperation operation;
        switch (constant) {
            case OR_OPERATION_CONSTANT:
                operation = OR;
                break;
            case AND_OPERATION_CONSTANT:
                operation = AND;
                break;
            case NOT_OPERATION_CONSTANT:
                operation = NOT;
                break;
            default:
                operation = null;
                break;
        }
        /* Return relevant operation */
        return operation;
    }
}
