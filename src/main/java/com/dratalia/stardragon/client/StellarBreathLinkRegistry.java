/*
 * Tracks live stellar breath particles as constellation nodes, plus a list of links between node
 * pairs. An identity set backs the ordered node list, so a particle is listed at most once and
 * membership checks do not rely on equals. prune drops nodes whose link has expired, and clear
 * also resets each node's constellation id to 0. Neither prune nor unregister touches the link
 * list.
 */
package com.dratalia.stardragon.client;

import com.dratalia.stardragon.client.particle.StellarBreathParticle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/**
 * Global (client-level) registry of live {@link StellarBreathParticle} nodes and the
 * constellation links between them.
 */
public final class StellarBreathLinkRegistry {

	private static final List<StellarBreathParticle> NODES = new ArrayList<>(512);
	private static final Set<StellarBreathParticle> PRESENT = Collections.newSetFromMap(new IdentityHashMap<>());
	private static final List<Link> LINKS = new ArrayList<>(512);

	private StellarBreathLinkRegistry() {
	}

	public static void register(StellarBreathParticle particle) {
		if (PRESENT.add(particle)) {
			NODES.add(particle);
		}
	}

	public static void unregister(StellarBreathParticle particle) {
		if (PRESENT.remove(particle)) {
			// Removing from the list is a linear search, and it runs only when the set confirmed
			// membership.
			NODES.remove(particle);
		}
	}

	public static List<StellarBreathParticle> nodes() {
		return NODES;
	}

	public static List<Link> links() {
		return LINKS;
	}

	public static void clear() {
		for (int i = 0; i < NODES.size(); i++) {
			NODES.get(i).setConstellationId(0);
		}
		NODES.clear();
		PRESENT.clear();
		LINKS.clear();
	}

	/**
	 * Removes nodes whose link has already expired.
	 */
	public static void prune() {
		// Walks backwards so removing by index does not shift the elements still to be checked.
		for (int i = NODES.size() - 1; i >= 0; i--) {
			StellarBreathParticle particle = NODES.get(i);
			if (particle.linkExpired()) {
				PRESENT.remove(particle);
				NODES.remove(i);
			}
		}
	}

	/**
	 * Pairs two nodes. fade and dying are public mutable fields for callers to update.
	 */
	public static final class Link {
		public final StellarBreathParticle a;
		public final StellarBreathParticle b;
		public float fade;
		public boolean dying;

		Link(StellarBreathParticle a, StellarBreathParticle b) {
			this.a = a;
			this.b = b;
		}
	}
}
