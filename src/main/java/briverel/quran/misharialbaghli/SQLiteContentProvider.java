/*
 * Abstract ContentProvider base that holds a Boolean value kept separately for each thread.
 */
package briverel.quran.misharialbaghli;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider
{

    private final ThreadLocal<Boolean> threadFlag = new ThreadLocal<Boolean>();

}
