/*
 * Wraps a map from string keys to lists of head frames, stored as given when the provider is
 * constructed.
 */
package com.belvivia.videogenerationservice;

import com.belvivia.videogenerationservice.model.HeadFrame;

import java.util.HashMap;
import java.util.List;

public class HeadProvider {

	private HashMap<String, List<HeadFrame>> heads;
	
	public HeadProvider(HashMap<String, List<HeadFrame>> heads) {
		this.heads = heads;
	}
	
	public void getHeads(int frameNumber) {
		
	}
	
}
