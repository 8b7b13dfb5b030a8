// Stand-in for the Matisse picker library's refusal (the library is not served): the picker shows its
// message as a Toast.
package com.zhihu.matisse.internal.entity;

public class IncapableCause {
    private final String message;

    public IncapableCause(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
