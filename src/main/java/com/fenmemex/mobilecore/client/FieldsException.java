/*
 * An answer error that carries a list of per-field problems, each pairing a field's dbname with a
 * message, on top of the texts kept by JsonAnswerException.
 */
package com.fenmemex.mobilecore.client;

import java.util.List;

public class FieldsException extends JsonAnswerException {

    List<FieldProblem> problemList;

    public FieldsException(String detailErrorText, String errorText, List<FieldProblem> problemList) {
        super(detailErrorText, errorText, "");
        // Stored as given rather than copied, and getProblemList returns the same reference.
        this.problemList = problemList;
    }

    public List<FieldProblem> getProblemList() {
        return problemList;
    }

    public static class FieldProblem {
        public FieldProblem(String dbName, String msg) {
            this.dbname = dbName;
            this.msg = msg;
        }
        public String dbname;
        public String msg;
    }
}
