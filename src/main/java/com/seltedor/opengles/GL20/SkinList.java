/*
 * Builds a read-only list with one skin whose fields keep their defaults: a null name and zero
 * width and height.
 */
package com.seltedor.opengles.GL20;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class SkinList
{
    public static List<SeltedorSkin> MY_PUBLIC_LIST;
 
    static
    {
        final List<SeltedorSkin> aModifiableList = new ArrayList<SeltedorSkin>();

        aModifiableList.add(new SeltedorSkin());

        MY_PUBLIC_LIST = Collections.unmodifiableList(aModifiableList);
    }
}
