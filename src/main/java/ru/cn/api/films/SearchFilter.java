/*
 * Search parameters for the film list, used by the provider as the key for cached pages. Two
 * filters are equal when each field is null in both or holds equal strings in both.
 */
package ru.cn.api.films;

public class SearchFilter {
    public String tags = null;
    public String q = null;
    public String sort = null;

    @Override
    public boolean equals(Object o) {
        boolean ret = false;

        if (o != null) {
            SearchFilter obj = (SearchFilter) o;

            // Each field has two clauses: the first requires both sides to be null or both
            // non-null, and the second calls equals only when both are non-null. For example, tags
            // null against "drama" fails the first clause.
            ret = ((tags == null && obj.tags == null) || (tags != null && obj.tags != null)) &&
                  ((tags == null || obj.tags == null) || tags.equals(obj.tags)) &&
                  ((q == null && obj.q == null) || (q != null && obj.q != null)) &&
                  ((q == null || obj.q == null) || q.equals(obj.q)) &&
                  ((sort == null && obj.sort == null) || (sort != null && obj.sort != null)) &&
                  ((sort == null || obj.sort == null) || sort.equals(obj.sort));

        }

        return ret;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("{").append("tags=").append(this.tags);
        b.append(",").append("sort=").append(this.sort);
        b.append(",").append("q=").append(this.q);
        b.append("}");
        return b.toString();
    }
}
