/*
 * XML root Statistics carrying a MachineName attribute and a list of Cycle child elements.
 */
package cz.jalsanex.damePradlo.models.statistics;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.List;

@XmlRootElement(name = "Statistics")
public class Statistics {
    public List<Cycle> Cycle;
    @XmlAttribute(name = "MachineName")
    public String MachineName;
}
