/*
 * Holds the repeated Insert elements of a cycle's payment.
 */
package cz.jalsanex.damePradlo.models.statistics;

import java.util.List;

public class Payment {
    public List<Insert> Insert;
}
