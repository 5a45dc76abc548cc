/*
 * A JPA entity for an application, identified by its unique name. Its environments and versions
 * are served from a map shared, by name, across all instances in this JVM. The first call to
 * getGadgetApplicationMap builds that map from the eagerly loaded gadgetApplications list. After
 * that, updateGadgetApplication and removeGadgetApplication change only the shared map, never the
 * list. equals and hashCode use only the name.
 */
package com.ralsalor.gadgets.bean;

import com.ralsalor.common.type.DeploymentData;
import com.ralsalor.common.type.Environment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * An application: its unique name (the applicationId of its archives) and its deployed
 * environments and versions.
 */
@Entity
@Table(name = "GADGETS")
@NamedQueries({
	@NamedQuery(name = Gadget.QUERY_GET_ALL, query = "SELECT g FROM Gadget g"),
	@NamedQuery(name = Gadget.QUERY_GET_BY_NAME, query = "SELECT g FROM Gadget g WHERE g.name = ?1")
})
public class Gadget implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final String QUERY_GET_ALL = "Gadget.getAll";
	public static final String QUERY_GET_BY_NAME = "Gadget.getByName";

	// Table-generated, and null until the gadget is first persisted; GadgetDAO.store persists when
	// it is null and merges otherwise.
	@Id
	@GeneratedValue(strategy = GenerationType.TABLE)
	@Column(name = "ID")
	private Long id;

	@Column(name = "NAME", nullable = false, unique = true)
	private String name;

	@Column(name = "DISPLAYED_IN_GALLERY")
	private boolean displayedInGallery;

	@Column(name = "LAST_UPDATE_TIME")
	@Temporal(TemporalType.TIMESTAMP)
	private Date lastUpdateTime;

	// Read only to seed the shared map, so later changes to this list do not reach a map that has
	// already been built.
	@OneToMany(mappedBy = "gadget", fetch = FetchType.EAGER)
	private List<GadgetApplication> gadgetApplications = new ArrayList<GadgetApplication>();

	/**
	 * The deployed environments of each application on this server, by name: every instance of a
	 * gadget (cached, or loaded with one of its applications) sees the same map.
	 */
	private static final ConcurrentHashMap<String, GadgetApplicationMap> applicationMaps = new ConcurrentHashMap<String, GadgetApplicationMap>();

	public Gadget() {
	}

	public Gadget(DeploymentData deploymentData) {
		init(deploymentData);
	}

	/** Takes the application's name from its deployment data. */
	public void init(DeploymentData deploymentData) {
		name = deploymentData.getApplicationId();
	}

	public String getUniqueName() {
		return name;
	}

	/** @return the deployed environments and versions, first taken from the database */
	public GadgetApplicationMap getGadgetApplicationMap() {
		// ConcurrentHashMap rejects a null key, so this needs the name to be set first.
		GadgetApplicationMap map = applicationMaps.get(name);
		if (map == null) {
			map = new GadgetApplicationMap();
			for (GadgetApplication application : gadgetApplications) {
				map.put(application);
			}
			// When two threads build a map at once, putIfAbsent keeps the first one stored and the
			// other is dropped, so every caller gets the same instance.
			GadgetApplicationMap existing = applicationMaps.putIfAbsent(name, map);
			map = existing != null ? existing : map;
		}
		return map;
	}

	public void updateGadgetApplication(GadgetApplication application) {
		// Going through getGadgetApplicationMap seeds the map from the database list before the
		// change is applied.
		getGadgetApplicationMap().put(application);
	}

	public void removeGadgetApplication(Environment environment, String version) {
		getGadgetApplicationMap().remove(environment, version);
	}

	/** Takes the settings of a gadget built anew from an archive. */
	public void updateGadget(Gadget gadget) {
		// The name and applications stay as they are; only the gallery flag and the update time
		// are copied.
		displayedInGallery = gadget.displayedInGallery;
		lastUpdateTime = gadget.lastUpdateTime;
	}

	public boolean isValid() {
		// A null or empty name is invalid, and validate throws IllegalStateException for it.
		return name != null && name.length() > 0;
	}

	public void validate() {
		if (!isValid()) {
			throw new IllegalStateException("An application needs a name (applicationId)");
		}
	}

	public void setDisplayedInGalleryIndication(boolean displayedInGallery) {
		this.displayedInGallery = displayedInGallery;
	}

	public void setLastUpdateTime(Date lastUpdateTime) {
		this.lastUpdateTime = lastUpdateTime;
	}

	public Long getId() {
		return id;
	}

	@Override
	public boolean equals(Object obj) {
		// Compares names only, so a stored gadget and one built from deployment data with the same
		// applicationId are equal.
		return obj instanceof Gadget && name != null && name.equals(((Gadget) obj).name);
	}

	@Override
	public int hashCode() {
		// Matches equals: the name's hash, or 0 when there is no name.
		return name == null ? 0 : name.hashCode();
	}

	@Override
	public String toString() {
		return name;
	}
}
