/*
 * Orders ProductInfo items for sorting. Products of type -1 come first, ordered by id. Among the
 * rest, type 1 precedes type 0, and undated products precede dated ones. Dated products sort by
 * descending position or by descending release date, depending on a check on
 * IssueActivity.appContext. Remaining ties fall back to ascending id.
 */
package com.alvavex.svenbenny.whitelabelapplication;

import com.alvavex.svenbenny.applib.IssueActivity;
import com.alvavex.svenbenny.mibkit.utils.AlvaVexDownloadFile;

import java.util.Comparator;
import java.util.Date;

public class ProductComparator implements Comparator {
    @Override
    public int compare(Object object1, Object object2) {
        ProductInfo p1 = (ProductInfo) object1;
        ProductInfo p2 = (ProductInfo) object2;
        return compareProducts(p1, p2);
    }

    public int compareProducts(ProductInfo p1, ProductInfo p2) {

        int p1Type = p1.getType();
        int p2Type = p2.getType();

        if (p1Type != -1 && p2Type != -1) {
            if (p1Type == 1 && p2Type == 0)
                return -1;
            else if (p1Type == 0 && p2Type == 1)
                return 1;
            else
            {
                Date p1Date = p1.getReleaseDate();
                Date p2Date = p2.getReleaseDate();

                if (null == p1Date && null == p2Date) {
                    // Undated pair: treated as equal when the types differ, for example types 0
                    // and 2; otherwise ordered by id.
                    return p1Type != p2Type ? 0 : compareIds(p1, p2);
                } else if (p1Date != null) {
                    if (p2Date == null)
                        return 1;
                    else {
                        int p2Position = p2.getPosition();
                        int p1Position = p1.getPosition();
                        // Example: positions 5 and 3 give compareInts(3, 5) = -1, so the position
                        // 5 product sorts first.
                        if(AlvaVexDownloadFile.a(IssueActivity.appContext)){
                            return p2Position != p1Position ? compareInts(p2Position, p1Position) : compareIds(p1, p2);
                        }else {
                            return !p2Date.equals(p1Date) ? p2Date.compareTo(p1Date) : compareIds(p1, p2);
                        }
                    }
                }
            }
        } else if (p1Type == p2Type) {
            return compareIds(p1, p2);
        } else if (p1Type != -1)
            return 1;

        // Reached when p1 is type -1 and p2 is not, or when p1 has no date and p2 does; p1 sorts
        // first.
        return -1;
    }

    int compareIds(ProductInfo p1, ProductInfo p2) {
        return p1.getId() < p2.getId() ? -1 : p1.getId() == p2.getId() ? 0 : 1;
    }

    int compareInts(int num1, int num2) {
        return num1 > num2 ? 1 : num1 == num2 ? 0 : -1;
    }

}
