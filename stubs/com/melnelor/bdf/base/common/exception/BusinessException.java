/*
 * Stand-in for the maker's utility library (com.melnelor.bdf), which no registry serves: only the
 * members Cook calls.
 */
package com.melnelor.bdf.base.common.exception;

import java.text.MessageFormat;

public class BusinessException extends RuntimeException {

    /**
     * @param message 异常信息，可含{0}形式的占位符，由args依次填充
     */
    public BusinessException(Throwable cause, String message, Object... args) {
        super(args.length == 0 ? message : MessageFormat.format(message, args), cause);
    }
}
