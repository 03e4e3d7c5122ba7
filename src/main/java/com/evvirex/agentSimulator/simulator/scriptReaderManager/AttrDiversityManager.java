/*
 * Schedules and applies periodic "diversity" changes to attribute values of simulated endpoints
 * (eps), using diversity rules supplied by an AttrDiversityConfigReader. initSaValuesCaches builds
 * empty per-ep value caches, updateStaticValuesCache fills the static ones with base values from
 * script messages, and sortStaticAttrDivListByTimestamp seeds a sorted schedule keyed by
 * milliseconds until each rule's next change. The simulation polls isTimeToChange with its
 * accumulated time, then calls onAttrDiversityChange. That call collects every due rule, rebases
 * the schedule and applies the rules. Static changes land in a fresh per-round map (base value
 * plus a chosen suffix); contextual values are overwritten in their cache.
 */
package com.evvirex.agentSimulator.simulator.scriptReaderManager;

import com.evvirex.agentSimulator.simulator.AttributeDiversity;
import com.evvirex.agentSimulator.simulator.ContextualDiversity;
import com.evvirex.agentSimulator.simulator.messages.scriptMessages.ScriptStaticMessage;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.log4j.Logger;

public class AttrDiversityManager {
	private static final Logger logger = Logger.getLogger(AttrDiversityManager.class.getName());
	
	public enum AttributeDataType { Integer, Double, Boolean, String, Byte };

	/**
	 * Source of the diversity rule list and of the group-to-ep and group-to-source-ep mappings
	 * that every init and change method reads.
	 */
	private AttrDiversityConfigReader attrDiversityConfigReader; 
	
	/**
	 * Counts change rounds; it is read only by the debug log in changeAttrValsInCaches.
	 */
	private int attributeChangesCounter = 0; 
	
	/**
	 * Maps the time until the next change to the AttrDiversity objects to change at that time.
	 * Initial changeAttrValsInCaches time = x, 
	 * after every use the number used is reduced from the time.  
	 */
	private SortedMap<Long, ArrayList<AttributeDiversity>> futureChangeTimeToAttrDiversity = new TreeMap<> ();

	// contains static & contextual attributes values per epId
	private Map<Integer, Map<Integer, String>> epToStatAttrToValueCache = new HashMap<>();
	/**
	 * Keyed epId, then sourceEpId, then activityId, then saId to the current contextual value. An
	 * outer key of -1 is what getContextuals looks up when called with sourceId -1.
	 */
	private Map<Integer, Map<Integer, Map<Integer, Map<Integer, String>>>> epToSourceEpToActivityIdToSaIdToValueCache = new HashMap<>();
	
	/**
	 * Replaced with a new map at the start of every changeAttrValsInCaches call, so it holds only
	 * the latest round's static changes (epId to saId to new value). It is null before the first
	 * change.
	 */
	Map<Integer, Map<Integer, String>>  currStatChangeEpToAttrToValue;
	
	/**
	 * The reader is built from the script reader, and a MissingFileException from that
	 * construction propagates to the caller.
	 */
	AttrDiversityManager(ScriptReader scriptReaderIn) throws MissingFileException{
		this.attrDiversityConfigReader =  new AttrDiversityConfigReader(scriptReaderIn);
	}
	
	/**
	 * Returns the contextual attribute values (saId -> value) for the given agent, source and activity,
	 * or null if they are not cached. When sourceId is -1, agentId is used as the source.
	 */
	public Map<Integer, String> getContextuals(int agentId, int sourceId, int activityId){
		// Swapping makes the agent the source and looks under outer key -1. For example,
		// getContextuals(5, -1, 3) reads cache[-1][5][3].
		if(sourceId == -1) {
			sourceId = agentId;
			agentId = -1;
		}
		// Each level is checked with containsKey before get, so an unknown agent, source or
		// activity falls through to the null result instead of throwing.
		if( epToSourceEpToActivityIdToSaIdToValueCache.containsKey(agentId) && 
				epToSourceEpToActivityIdToSaIdToValueCache.get(agentId).containsKey(sourceId) ) {
			Map<Integer, Map<Integer, String>> activityIdToSaIdToValue = epToSourceEpToActivityIdToSaIdToValueCache.get(agentId).get(sourceId); 
			if(activityIdToSaIdToValue.containsKey(activityId)) {
				return activityIdToSaIdToValue.get(activityId);
			}
		} 
		
		return null;
	}
	
	public void sortStaticAttrDiversityByTimestamp(){
		// Seeds the schedule from the reader's rule list, with each rule placed at its full change
		// frequency.
		insertStaticAttrDivListByTimestamp(attrDiversityConfigReader.getStaticDiversityList());
	}
	
	
	/**
	 * Inserts the given diversity objects into the map keyed by their change frequency in milliseconds,
	 * which is used during simulation.
	 */
	public void insertStaticAttrDivListByTimestamp(List<AttributeDiversity> attributeDiversityList){
		long changeFreqInMilliSec; 
		for( AttributeDiversity attributeDiversity : attributeDiversityList) {
			// Converts minutes to milliseconds, and the cast to long truncates any fraction. For
			// example, a frequency of 2 minutes gives key 120000, so the rule becomes due once
			// accumulated time reaches 120000.
			changeFreqInMilliSec = (long) (attributeDiversity.getChangeFrequencyInMin() * 60 * 1000); 
			// Rules with the same frequency share one list under one key, so they become due
			// together.
			if (!futureChangeTimeToAttrDiversity.containsKey(changeFreqInMilliSec)) {
				// this means that this diversity attribute is the first in this frequency.
				// Create a new ArrayList and insert it to the map.
				ArrayList<AttributeDiversity> attributeDiversityArrayList = new ArrayList<AttributeDiversity>();
				attributeDiversityArrayList.add(attributeDiversity);
				futureChangeTimeToAttrDiversity.put(changeFreqInMilliSec, attributeDiversityArrayList);
				if	(logger.isDebugEnabled()) {
					logger.debug("insertStaticAttrDivListByTimestamp: putting key" + "=" + changeFreqInMilliSec + ", attributeDiversityArrayList" + "=" + attributeDiversityArrayList); 
				}
			} else {
				// since it is already in the map just add the current staticDiversity to the ArrayList
				futureChangeTimeToAttrDiversity.get(changeFreqInMilliSec).add(attributeDiversity);
				if	(logger.isDebugEnabled()) {
					logger.debug("insertStaticAttrDivListByTimestamp: adding to existing key" + "=" + changeFreqInMilliSec + ", staticDiversityArrayList" + "=" + attributeDiversity); 
				}
			}
		}
	}


	/**
	 * Returns true if the time is due for changing attribute values, false otherwise.
	 */
	public boolean isTimeToChange(long accumulatedTime){
		
		// With nothing scheduled there is never a change due, and firstKey would throw on an empty
		// map.
		if(futureChangeTimeToAttrDiversity.size() == 0)
			return false;
			
		// Only the smallest key is checked, because the TreeMap keeps keys ascending and any due
		// rule makes the first key due.
		return futureChangeTimeToAttrDiversity.firstKey() <= accumulatedTime;
	}
	
	
	/**
	 * This method is called when the simulation reaches a time of changing values.
	 * The simulation call isTimeToChange then calls this.
	 */
	public void onAttrDiversityChange(long accumulatedTime){
		List<AttributeDiversity> attributeDiversityListForChange = new ArrayList<AttributeDiversity>() ;
		
		if(futureChangeTimeToAttrDiversity.size() == 0) {
			logger.info("No attributes listed in list of attributes for diversity.");
			return;
		}
		
		// Entries come in ascending key order, so breaking at the first key larger than
		// accumulatedTime leaves exactly the due rules collected. For example, keys 60000 and
		// 120000 at time 90000 collect only the first list.
		for(Map.Entry<Long, ArrayList<AttributeDiversity>> timeToAttrDiv : futureChangeTimeToAttrDiversity.entrySet()  ){
			if(accumulatedTime < timeToAttrDiv.getKey()){
				break;
			}

			attributeDiversityListForChange.addAll(timeToAttrDiv.getValue());
		}
		
		if	(logger.isDebugEnabled()) {
			logger.debug("attributeDiversityListForChange" + "=" + attributeDiversityListForChange); 
		}
		
		// The schedule is rebased before the rules are applied. Collection above has already
		// copied the due rules, so rescheduling cannot change which rules run this round.
		updateFutureChangeTimes(accumulatedTime);
		
		changeAttrValsInCaches(attributeDiversityListForChange);
	}
	
	
	/**
	 * Change the caches containing the values of the static and contextualDiversity for the EPs & contexts supplied in the attributeDiversityList.
	 */
	public void changeAttrValsInCaches( List<AttributeDiversity> attributeDiversityList){
		boolean isContextualDiv;
		// Each round starts an empty static-change map, so static changes from earlier rounds are
		// not carried into this one.
		currStatChangeEpToAttrToValue = new HashMap<Integer, Map<Integer, String>>();
		
		this.attributeChangesCounter++;
		
		for ( AttributeDiversity attributeDiversity : attributeDiversityList ){
			isContextualDiv = false ;
			// Contextual rules go to the nested contextual cache; all other rules are treated as
			// static.
			if (attributeDiversity instanceof  ContextualDiversity){
				changeContextualAttrValsCache( (ContextualDiversity) attributeDiversity );
				isContextualDiv = true;
			} else {
				changeStaticAttrValsCache( attributeDiversity );
			}
			
			if	(logger.isDebugEnabled()) {
				logger.debug("Attr Change" + " " + this.attributeChangesCounter + ", isContextualChange" + "=" + isContextualDiv  + ", " + "attributeDiversity" + " = " + attributeDiversity);
				}
		}
	}
	
	
	/**
	 * Change the caches containing the values of the contextuals according to the supplied attributeDiversity object 
	 */
	private void changeContextualAttrValsCache(ContextualDiversity contextualDiversity){
		int saId = contextualDiversity.getSaId();
		// The suffix is chosen once per rule, so every path picked below gets the same new value.
		String selectedValueStr = contextualDiversity.chooseSuffixValue();
		int activityId;
		float percentEpChange;
		Integer epId1;
		Integer sourceEpId1;
		String oldVal;
		
		activityId = contextualDiversity.getActivityId();
		percentEpChange = contextualDiversity.getPercentEpChange();
		List<Map.Entry<Integer, Integer>> epIdToSourceEpIds = this.attrDiversityConfigReader.getEpIdToSourceEpIdPaths(contextualDiversity.getGrpList());
		
		// The percentage is applied to the number of ep/source paths and truncated. For example, 7
		// paths at 30% gives 2.1, so 2 paths change; 3 paths at 30% gives 0.9, so none change.
		int numEpChange = (int) ( ( epIdToSourceEpIds.size() * percentEpChange) / 100 );
		// changeAttrValsInCaches numEps according to percentEpChange value
		
		if( numEpChange == 0){
			logger.warn("changeContextualAttrValsCache: numEpChange" + "=" + numEpChange + ", no static diversity will be performed " + "for staticDiv" + "=" + contextualDiversity) ;
			return;
		}
		
		List<Map.Entry<Integer, Integer>> epPaths = new ArrayList<> ();
		Collections.shuffle(epPaths);
		// Shuffling and then taking the first numEpChange entries picks a random subset of paths.
		// subList is a view of the shuffled list, not a copy.
		Collections.shuffle(epIdToSourceEpIds);
		epPaths = epIdToSourceEpIds.subList(0,numEpChange);
		
		for( Map.Entry<Integer, Integer> path : epPaths ){
			epId1 = path.getKey();
			sourceEpId1 = path.getValue();
			
			// Each level of the nested cache must already exist from initContextualValueCache. A
			// missing ep, source, activity or saId is logged as an error and that path is skipped.
			if( epToSourceEpToActivityIdToSaIdToValueCache.containsKey(epId1) ) {
				Map<Integer, Map<Integer, Map<Integer, String>>> sourceEpToActivityIdToSaIdToValue = epToSourceEpToActivityIdToSaIdToValueCache.get(epId1);
				if( sourceEpToActivityIdToSaIdToValue.containsKey(sourceEpId1) ) {
					Map<Integer, Map<Integer, String>> activityIdToSaIdToValue = sourceEpToActivityIdToSaIdToValue.get(sourceEpId1); 
					if(activityIdToSaIdToValue.containsKey(activityId)) {
						Map<Integer, String> statAttrToValue = activityIdToSaIdToValue.get(activityId);
						oldVal = "";
						
						if( !statAttrToValue.containsKey(saId) ) {
							logger.error("changeContextualAttrValsCache: <" +
									"epId" + "=" + epId1 + "sourceEpId" + "=" + sourceEpId1 + 
									", " + "activityId" + "=" + activityId + ", " + "saId" + "=" + saId +
									"> not in contextuals cache while expected to be") ;
							continue;
						}
						
						// The old value is fetched only for the trace log, so it stays "" when
						// trace is off.
						if(logger.isTraceEnabled()){
							oldVal = statAttrToValue.get(saId);
						}

						// Contextual values are replaced outright by the suffix, unlike static
						// values, which append the suffix to a base value.
						statAttrToValue.put(saId, selectedValueStr);
						
						if(logger.isTraceEnabled()){
							logger.trace("changeContextualAttrValsCache: " + "epId" + "="+epId1 + ", " + "sourceEpId" + "="+sourceEpId1 + 
									", " +  "activityId" + "=" + activityId  +  ", "  + "saId" + "=" + contextualDiversity.getSaId() + ", " + 
										"oldVal" + "=" + oldVal +  ", "  + "newVal" + "=" +  selectedValueStr +  ", "  +  "saName" + "=" +  contextualDiversity.getSaName());
						}						
					} else { 
						logger.error("changeContextualAttrValsCache: <" +
							"epId" + "=" + epId1 + "sourceEpId" + "=" + sourceEpId1 + ", " + "activityId" + "=" + activityId + 
							"> not in contextuals cache while expected to be") ;
					}
				} else {
					logger.error("changeContextualAttrValsCache: <" +
						"epId" + "=" + epId1 + "sourceEpId" + "=" + sourceEpId1 + "> pair not in contextuals cache while expected to be") ;
				}
			} else {
				logger.error("changeContextualAttrValsCache: " + "epId" + "=" + epId1 + 
						" not in contextuals cache while expected to be") ;
			}
		}

	}
	
	
	/**
	 * Change the caches containing the values of the static attributes according to the supplied attributeDiversity object 
	 */
	private void changeStaticAttrValsCache(AttributeDiversity attributeDiversity){
		int saId = attributeDiversity.getSaId();
		String selectedValueStr = attributeDiversity.chooseSuffixValue();
		float percentEpChange;
		Map<Integer, String> saIdToVal; 

		percentEpChange = attributeDiversity.getPercentEpChange();
		
		// The reader resolves the rule's group list to a set of epIds; the percentage of that set
		// is then truncated the same way as for contextual rules.
		Set<Integer> epIds = this.attrDiversityConfigReader.getEpListByGroup(attributeDiversity.getGrpList());
		int numEpChange = (int) ( ( epIds.size() * percentEpChange) / 100);	// changeAttrValsInCaches numEps according to percentEpChange value
		
		if( numEpChange == 0){
			logger.warn("numEpChange" + "=" + numEpChange + ", no static diversity will be performed " + "for staticDiv" + "=" + attributeDiversity) ;
			return;
		}
		
		// The set is copied into a list so it can be shuffled; the first numEpChange ids form the
		// random sample.
		List<Integer> epIdsList = new ArrayList<Integer>( epIds );
		Collections.shuffle(epIdsList);
		epIdsList = epIdsList.subList(0,numEpChange);
		
		for( int epId : epIdsList ){
			
			// The per-ep entry in the round's change map is created before the cache checks below.
			// An ep that is then skipped can therefore leave an empty map in the round result.
			if( currStatChangeEpToAttrToValue.containsKey(epId)) {
				saIdToVal = currStatChangeEpToAttrToValue.get(epId); 
			} else {
				saIdToVal = new HashMap<Integer, String>();
				currStatChangeEpToAttrToValue.put(epId, saIdToVal);
			}
			
			if (!epToStatAttrToValueCache.containsKey(epId)) {
				logger.error("epToStatAttrToValueCache"+ " does not contain epId" + "=" + epId + " while was expected to contain it");
				continue;
			} else if (!epToStatAttrToValueCache.get(epId).containsKey(saId)) {
				logger.error("epToStatAttrToValueCache" + " with epId" + "=" + epId + "does not contain saId" + "=" + saId + " while was expected to contain it"); 
				continue;
			} 
			
			// The base value comes from epToStatAttrToValueCache, which is never written here.
			// Repeated rounds therefore start from the same base instead of stacking suffixes.
			String basicVal = epToStatAttrToValueCache.get(epId).get(saId); 
			
			// Two rules changing the same saId of the same ep in one round: the later one wins,
			// and this warning records it.
			if ( saIdToVal.containsKey(saId) ){
				logger.warn("changeAttrValsInCaches: running over sa value that has been set for change. " + "epId" + "=" + epId + ", " + "saId" + "=" + saId + 
						"attributeDiversity" + "=" + attributeDiversity);
			}
			
			// New value is base plus suffix. For example, base "abc" with suffix "_1" gives
			// "abc_1".
			saIdToVal.put(saId, basicVal + selectedValueStr);	
		}
	}
		
		
	/**
	 * this function is called after the attributes changes (in real time) took place.
	 * The function update the time for future changes. 
	 */
	private void updateFutureChangeTimes(long accumulatedTime){
		// The old map is kept and a new one installed first, because
		// insertStaticAttrDivListByTimestamp below writes into the field and must target the new
		// map.
		SortedMap<Long, ArrayList<AttributeDiversity>> timeToStaticDiversityCopy = this.futureChangeTimeToAttrDiversity;
		this.futureChangeTimeToAttrDiversity = new TreeMap<Long, ArrayList<AttributeDiversity>>();
		
		// Ascending order means due lists are re-inserted at their frequency before later keys are
		// rebased onto the same time, and those later keys then merge into that list.
		for(Long key: timeToStaticDiversityCopy.keySet()  ){
			ArrayList<AttributeDiversity> attributeDiversityList = timeToStaticDiversityCopy.get(key);

			// Keys become time remaining after accumulatedTime. For example, with keys 60000 and
			// 120000 at time 60000, the first drops to 0 and is rescheduled at its frequency of
			// 60000, while the second becomes 60000 and joins it.
			key = key - accumulatedTime; 
			
			if( key > 0 ){
				if	(logger.isDebugEnabled()) {
					logger.debug("updateFutureChangeTimes: putting key" + "=" + key + ", attributeDiversityList" + "=" + attributeDiversityList);
				}
				
				if( ! this.futureChangeTimeToAttrDiversity.containsKey(key)) {
					// when key is not exist just put the ArrayList of staticDiversity as the value 
					this.futureChangeTimeToAttrDiversity.put(key, attributeDiversityList);	
				} else {
					// when key is exist just add the ArrayList of staticDiversity to the existing 
					// ArrayList of staticDiversity  
					this.futureChangeTimeToAttrDiversity.get(key).addAll(attributeDiversityList);
				}
			} else {
				if	(logger.isDebugEnabled()) {
					logger.debug("updateFutureChangeTimes: calling insertStaticAttrDivListByTimestamp for key" + "=" + key + ", attributeDiversityList" + "=" + attributeDiversityList);
				}
				
				// A rule at or past due is rescheduled at its full frequency, measured from this
				// change. For example, key 60000 at time 65000 goes back to 60000, not 55000.
				insertStaticAttrDivListByTimestamp(attributeDiversityList);
			}
		}
		
		if	(logger.isDebugEnabled()) {
			logger.debug("futureChangeTimeToStaticDiversity" + "=" + this.futureChangeTimeToAttrDiversity);
		}
	}
	
	
	boolean readConfig() throws MissingConfigurationData, FileNotFoundException, IOException, ParsingException{
		// Delegates to the reader, whose rule list and group mappings every init and change method
		// here consumes.
		return attrDiversityConfigReader.readConfig();
	}
	
	
	/**
	 * Initializes the static and contextual value caches.
	 * Returns true if any of the caches was filled.
	 */
	public boolean initSaValuesCaches() {
		// Every rule registers its saId for the eps of its groups, so a later change finds the
		// keys it expects.
		for(AttributeDiversity attrDiversity : attrDiversityConfigReader.getStaticDiversityList()) {
			if(attrDiversity instanceof ContextualDiversity) {
				logger.debug("ContextualDiversity");
				initContextualValueCache((ContextualDiversity) attrDiversity);
			} else {
				logger.debug("AttributeDiversity");
				initStaticValueCache(attrDiversity);
			}
		}
			
		// True when either cache has at least one ep, which means at least one rule matched a
		// known group.
		return ( epToStatAttrToValueCache.size() != 0 || epToSourceEpToActivityIdToSaIdToValueCache.size() != 0) ;
	}
	
	
	/**
	 * Init the contextual attributes names cache.
	 * The caches are keyed by epId, then sourceEpId, then activityId than by saId -> value 
	 */
	public void initContextualValueCache(ContextualDiversity contextualDiversity){
		Map<Integer, Map<Integer, Map<Integer, String>>> sourceEpToActivityIdToSaIdToValue;
		Map<Integer, Map<Integer, String>> activityIdToSaIdToValue;
		Map<Integer, String> statAttrToValue;		
		Map<Integer, Set<Integer>> epIdToSourceEps;

		List<Integer> grpList;
		grpList = contextualDiversity.getGrpList();
		
		int activityId = contextualDiversity.getActivityId();
		
		for(int grpId : grpList){
			// The reader maps each group to epId to its set of source eps. A group missing from
			// that mapping is logged and skipped, leaving the other groups in place.
			epIdToSourceEps = this.attrDiversityConfigReader.getSlgGrpIdToEpIdToSourceEpIds().get(grpId);
			
			if(epIdToSourceEps == null){
				logger.error("initContextualValueCache: group id supplied for Contextual diversity is not in map. " + "grpId" +"=" + grpId +
						", " + "contextualDiversity" +"=" + contextualDiversity + "\n ignoring") ;
				continue;
			}
			
			// Existing levels are reused rather than replaced, so several rules sharing an ep,
			// source or activity add their saIds to the same nested maps.
			for(int epId: epIdToSourceEps.keySet() ){
				if( epToSourceEpToActivityIdToSaIdToValueCache.containsKey(epId) ) {
					sourceEpToActivityIdToSaIdToValue = epToSourceEpToActivityIdToSaIdToValueCache.get(epId);
				} else {		
					sourceEpToActivityIdToSaIdToValue = new HashMap<Integer, Map<Integer, Map<Integer, String>>>();
					epToSourceEpToActivityIdToSaIdToValueCache.put(epId, sourceEpToActivityIdToSaIdToValue);
				}
				
				for(int sourceEpId : epIdToSourceEps.get(epId) ){
					if( sourceEpToActivityIdToSaIdToValue.containsKey(sourceEpId) ) {
						activityIdToSaIdToValue = sourceEpToActivityIdToSaIdToValue.get(sourceEpId);
					} else {
						activityIdToSaIdToValue = new HashMap<Integer, Map<Integer, String>>();
						sourceEpToActivityIdToSaIdToValue.put(sourceEpId, activityIdToSaIdToValue);
					}
					
					if (activityIdToSaIdToValue.containsKey(activityId)) {
						statAttrToValue = activityIdToSaIdToValue.get(activityId);
					} else {
						statAttrToValue = new HashMap<Integer, String>();
						activityIdToSaIdToValue.put(activityId, statAttrToValue);
					}
					
					// The empty string is a placeholder that marks this saId as tracked for this
					// path until a change writes a value.
					statAttrToValue.put(contextualDiversity.getSaId(), "");
					
					if(logger.isTraceEnabled())
						logger.trace("initContextualValueCache: adding "+
							 "epId" + "=" + epId + ", " + "sourceEpId" + "=" + sourceEpId + ", " + 
							 "activityId" + "=" + activityId + ", " +  "saId" + "=" + contextualDiversity.getSaId() + 
							 ", "  +  "saName" + "=" +  contextualDiversity.getSaName());
				}
			}
		}
	}
	
	public void initStaticValueCache(AttributeDiversity staticDiversity){
		Map<Integer, String> statAttrToValue;
		
		List<Integer> epGrpList;
		epGrpList = staticDiversity.getGrpList();
		
		List<Integer> epIdsList;
		for(int grpId : epGrpList){
			// The static counterpart uses the reader's group-to-ep-list mapping. An unknown group
			// is logged and skipped.
			epIdsList = this.attrDiversityConfigReader.getEpGroupIdToEpIds().get(grpId);
			
			if(epIdsList == null){
				logger.error("initStaticValueCache: ep group id supplied for STATIC diversity is not in epGroupIdToEpIds map. " + "epGrpId" +"=" + grpId +
						", " + "staticDiversity" +"=" + staticDiversity + "\n ignoring") ;
				continue;
			}
			
			for(int epId: epIdsList){
				if( !epToStatAttrToValueCache.containsKey(epId)) {
					statAttrToValue = new HashMap<Integer, String>();
					epToStatAttrToValueCache.put(epId, statAttrToValue);
				} else {		
					statAttrToValue = epToStatAttrToValueCache.get(epId);
				}
				
				// Registers the saId with an empty base value; updateStaticValuesCache later
				// overwrites it from script messages.
				statAttrToValue.put(staticDiversity.getSaId(), "");
				
				if(logger.isTraceEnabled())
					logger.trace("initStaticValueCache: adding "+ "epId" + "=" + epId + ", " +  "saId" + "=" + staticDiversity.getSaId() + 
						", "  +  "saName" + "=" +  staticDiversity.getSaName());				
			}
			
		}
	}
	
	
	/**
	 * Updates the static values cache with the attribute values of the given static message.
	 * These base values are later used when changing attributes.
	 */
	public void updateStaticValuesCache(ScriptStaticMessage scriptStaticMessage){
		int epId = scriptStaticMessage.getId();
		
		// Only eps registered by initStaticValueCache are tracked, so messages for other eps are
		// ignored.
		if(!epToStatAttrToValueCache.containsKey(epId)){
			if(logger.isTraceEnabled())
				logger.trace("updateStaticValuesCache" + ": "  +  "epId" + "=" + epId + " is not in the list of the attribute diversity eps");
			return;
		}
		
		Map<Integer, String> saToValue = epToStatAttrToValueCache.get(epId);
		HashMap<Integer, List<String>> attributeData = scriptStaticMessage.getAttributesData();
		
		if(attributeData == null || attributeData.size() == 0){
			// no new data to add
		} else {
			// Iterates the registered saIds rather than the message data, so only attributes a
			// rule targets are stored. The first value in each attribute's list becomes the base.
			for(int saId:saToValue.keySet() ){
				if( attributeData.containsKey(saId) )
					saToValue.put(saId, attributeData.get(saId).get(0));
			}
		}
		
		if(logger.isDebugEnabled())
			logger.debug("updateStaticValuesCache: updated "  +  "epId" + "=" + epId + ", "  +  "saToValue" + "=" + saToValue);
	}
	
	
	public int getFutureChangeTimeToAttrDiversitySize(){
		// Number of distinct pending change times, not the number of rules, since rules sharing a
		// time share one key.
		return this.futureChangeTimeToAttrDiversity.size();
	}


	public Map<Integer, Map<Integer, String>> getCurrStatChangeEpToAttrToValue() {
		// The map of the latest change round (epId to saId to base-plus-suffix value), or null if
		// no round has run yet.
		return currStatChangeEpToAttrToValue;
	}
	
}
