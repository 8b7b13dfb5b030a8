// Stand-in for the Matisse picker library's filter (the library is not served): the picker asks each filter
// when an item is ticked.
package com.zhihu.matisse.filter;

import android.content.Context;

import com.zhihu.matisse.internal.entity.IncapableCause;
import com.zhihu.matisse.internal.entity.Item;

public abstract class Filter {
    /** Why the item can't be picked, or null when it can. */
    public abstract IncapableCause filter(Context context, Item item);
}
