/*
 * Payment entry with a type attribute and decimal text; the copy constructor duplicates both
 * values.
 */
package cz.jalsanex.damePradlo.models.statistics;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlValue;

public class Insert {
    @XmlAttribute
    public String type;
    @XmlValue
    public double text;

    public Insert(){}

    public Insert(Insert another) {
        type = another.type;
        text = another.text;
    }
}
