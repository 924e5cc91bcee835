package com.taldavel;

// Android resource id
public abstract class ResourceIds {
    /**
     * Hard-coded, so it stays correct only while resource generation keeps assigning this same id.
     */
    public static int resId = 2131951622;
}
