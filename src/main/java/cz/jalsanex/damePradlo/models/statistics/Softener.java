/*
 * Softener element with a Price attribute and boolean text content.
 */
package cz.jalsanex.damePradlo.models.statistics;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlValue;

public class Softener {
    @XmlAttribute(name = "Price")
    public int Price;
    @XmlValue
    public boolean text;
}
