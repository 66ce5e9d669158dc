package com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData;

/**
 * Outcome of a bookinfo download task, with the exception that ended it, if any.
 */
public class ExecuteResultBundle {
    private final BookInfoEnums.ExecuteResult result;
    private final Exception exception;

    public ExecuteResultBundle(BookInfoEnums.ExecuteResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public BookInfoEnums.ExecuteResult getResult() {
        return result;
    }

    public Exception getException() {
        return exception;
    }
}
