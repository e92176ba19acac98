/*
 * Grid kinds; TvGridFragment stores the name and restores it with valueOf.
 */
package app.tvgrid;

/** 网格类型枚举 */
public enum GridKind {
    MOVIES,
    SERIES,
    GENRES,
    FAVORITES,
    HISTORY,
    SEARCH
}
