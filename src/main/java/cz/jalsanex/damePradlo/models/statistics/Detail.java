/*
 * Element with a Unit attribute whose text content is read as an integer.
 */
package cz.jalsanex.damePradlo.models.statistics;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlValue;

public class Detail {
    @XmlAttribute(name = "Unit")
    public String Unit;
    @XmlValue
    public int text;
}
