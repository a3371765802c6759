/*
 * JAXB mapping of one cycle: an id attribute plus child elements named exactly as the public
 * fields, such as BeginDate and TotalPrice.
 */
package cz.jalsanex.damePradlo.models.statistics;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "Cycle")
public class Cycle {

    @XmlAttribute(name = "id")
    public String id;
    public String BeginDate;
    public String Description;
    public String Message;
    public String Type;
    public Detail Detail;
    public Softener Softener;
    public int TotalPrice;
    public Payment Payment;
    public String EndDate;
    public String ExitStatus;
}
