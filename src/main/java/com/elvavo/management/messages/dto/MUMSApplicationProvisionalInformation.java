/*
 * Holds the provisioning data for an application: resource allocations, attributes, agreements, a
 * version upgrade, social networks and a device profile. setAttributes also rebuilds a
 * name-to-value map that Jackson ignores. Two lookups search the lists directly:
 * getValueOfAttribute by attribute name, and getAllocatedResource by resource type and a priority
 * attribute. Both lookups log any exception thrown inside their loops under the ElvavoConnect tag
 * and return null instead of propagating it.
 */
package com.elvavo.management.messages.dto;


import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.elvavo.ElvavoLog;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public class MUMSApplicationProvisionalInformation {

    private Collection<MUMSInstanceAllocation> allocations;
    private Collection<MUMSAttribute> attributes;
    private Collection<Object> agreements;
    private MUMSVersionUpgrade versionUpgrade;
    private Collection<MUMSSocialNetwork> socialNetworks;
    private MUMSDeviceProfile deviceProfile;
    
    /**
     * Left out of JSON and filled only by setAttributes. It is final, so the same map instance is
     * cleared and refilled on every call.
     */
    @JsonIgnore
    private final Map<String, String> attributeMap = Maps.newHashMap();

    public Collection<MUMSInstanceAllocation> getAllocations() {
		return allocations;
	}
	public void setAllocations(Collection<MUMSInstanceAllocation> allocations) {
		this.allocations = allocations;
	}
	
	public Collection<MUMSAttribute> getAttributes() {
		return attributes;
	}
	public void setAttributes(Collection<MUMSAttribute> attributes) {
		this.attributes = attributes;
        
        // Clearing first drops entries from any earlier collection. When names repeat, the last
        // one wins; for example, [(a,1),(a,2)] maps a to 2. Edits made later to the collection
        // itself are not reflected in the map until setAttributes runs again.
        attributeMap.clear();
        if (attributes != null) {
            for (MUMSAttribute attr : attributes) {
                attributeMap.put(attr.getName(), attr.getValue());
            }
        }

    }
	
    public Collection<Object> getAgreements() {
		return agreements;
	}
	public void setAgreements(Collection<Object> agreements) {
		this.agreements = agreements;
	}
	
    public MUMSVersionUpgrade getVersionUpgrade() {
		return versionUpgrade;
	}
	public void setVersionUpgrade(MUMSVersionUpgrade versionUpgrade) {
		this.versionUpgrade = versionUpgrade;
	}
	
    public Collection<MUMSSocialNetwork> getSocialNetworks() {
		return socialNetworks;
	}
	public void setSocialNetworks(Collection<MUMSSocialNetwork> socialNetworks) {
		this.socialNetworks = socialNetworks;
	}
	
    public MUMSDeviceProfile getDeviceProfile() {
		return deviceProfile;
	}
	public void setDeviceProfile(MUMSDeviceProfile deviceProfile) {
		this.deviceProfile = deviceProfile;
	}
    
    /**
     * Returns the live map, not a copy, so a caller's edits are seen by later callers until the
     * next setAttributes call.
     */
    public Map<String, String> getAttributeMap() {
        return attributeMap;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("allocations", allocations)
                .add("attributes", attributes)
                .add("agreements", agreements)
                .add("versionUpgrade", versionUpgrade)
                .add("socialNetworks", socialNetworks)
                .add("deviceProfile", deviceProfile)
                .toString();
    }
    
    /**
     * Scans the attribute list in order and returns the value of the first attribute whose name
     * equals attrName. With [(a,1),(a,2)] it returns 1, while getAttributeMap gives 2. No match
     * yields null. A null list or a null attrName throws inside the try, is logged, and also
     * yields null.
     */
    public String getValueOfAttribute(String attrName) {
        try {
            for (Iterator<MUMSAttribute> iterator = attributes.iterator(); iterator.hasNext(); ) {
                MUMSAttribute a = iterator.next();
                if (attrName.equals(a.name)) {
                    return a.value;
                }
            }
        } catch (Exception e) {
            ElvavoLog.errorWithThrowable("ElvavoConnect", e.getMessage(), e);
            return null;
        }

        return null;
    }

    /**
     * Returns the first allocation that meets two tests: its type equals resourceType.getName(),
     * and its attributes include com.elvavo.resource.priority with a value equal to
     * priority.name(). Allocations of the right type but another priority are skipped, and null
     * means no allocation passed both tests.
     */
    public MUMSInstanceAllocation getAllocatedResource(MUMSInstanceAllocation.Type resourceType, MUMSInstanceAllocation.Priority priority) {
        // Checked before the try, so a null resourceType throws to the caller instead of being
        // logged.
        Preconditions.checkNotNull(resourceType);

        MUMSInstanceAllocation allocatedResource = null;

        try {
            for (Iterator<MUMSInstanceAllocation> iterator = allocations.iterator(); iterator.hasNext(); ) {
                MUMSInstanceAllocation a = iterator.next();
                if (resourceType.getName().equals(a.getType())) {
                    //Apply priority filter here
                    boolean bPriorityMatched = false;
                    Collection<MUMSAttribute> attributes = a.getAttributes();
                    // An allocation of the matching type whose attributes are null throws here.
                    // That ends the whole search with null, even if a later allocation would
                    // match.
                    for (Iterator<MUMSAttribute> iterator2 = attributes.iterator(); iterator2.hasNext(); ) {
                        MUMSAttribute attribute = iterator2.next();
                        // The && evaluates priority.name() only after an attribute with the
                        // priority name is found. A null priority therefore throws and returns
                        // null only when such an attribute exists.
                        if ("com.elvavo.resource.priority".equals(attribute.name) &&
                                priority.name().equals(attribute.value)) {
                            bPriorityMatched = true;
                            break;
                        }
                    }

                    if (bPriorityMatched) {
                        allocatedResource = a;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            ElvavoLog.errorWithThrowable("ElvavoConnect", e.getMessage(), e);
            return null;
        }

        //Returns allocatedResource or null
        return allocatedResource;
    }
}
