package com.tordetix.gtl.preprocess;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A state of the key words state machine, the root state stands for the whole machine.
 * Add the key words with addString, build the fall-back links with init, then match finds all
 * the key words in a line with a single pass.
 */
public class KeyWordsState {

    protected HashMap<Character, KeyWordsState> nextStates = new HashMap<Character, KeyWordsState>();
    protected KeyWordsState fallBack; //state of the longest proper suffix, null for root
    protected int length; //length of the key word ending in this state, 0 if none

    /**
     * Adds a key word, call it on the root state.
     * @param str the key word, must not be empty.
     */
    public void addString(String str) {
        KeyWordsState state = this;
        int strLen = str.length();
        for (int i = 0; i < strLen; i++) {
            Character ch = str.charAt(i);
            KeyWordsState next = state.nextStates.get(ch);
            if (next == null) {
                next = new KeyWordsState();
                state.nextStates.put(ch, next);
            }
            state = next;
        }
        state.length = strLen;
    }

    /**
     * Builds the fall-back links, call it after all key words are added.
     * @param root the root state.
     */
    public void init(KeyWordsState root) {
        //breadth first, so the fall-back state of a shorter prefix is always ready
        ArrayList<KeyWordsState> queue = new ArrayList<KeyWordsState>();
        for (KeyWordsState s : nextStates.values()) {
            s.fallBack = root;
            queue.add(s);
        }
        for (int i = 0; i < queue.size(); i++) {
            KeyWordsState state = queue.get(i);
            for (Character ch : state.nextStates.keySet()) {
                KeyWordsState next = state.nextStates.get(ch);
                KeyWordsState f = state.fallBack;
                while (f != root && !f.nextStates.containsKey(ch)) {
                    f = f.fallBack;
                }
                next.fallBack = f.nextStates.containsKey(ch) ? f.nextStates.get(ch) : root;
                queue.add(next);
            }
        }
    }

    /**
     * Finds all the key words in a line, call it on the root state.
     * When key words start at the same position, only the longest is kept.
     * @param line the text to search.
     * @return start position (Integer) to length (Integer) of every key word found.
     */
    public HashMap match(String line) {
        HashMap<Integer, Integer> found = new HashMap<Integer, Integer>();
        KeyWordsState state = this;
        int lineLen = line.length();
        for (int i = 0; i < lineLen; i++) {
            Character ch = line.charAt(i);
            while (state != this && !state.nextStates.containsKey(ch)) {
                state = state.fallBack;
            }
            KeyWordsState next = state.nextStates.get(ch);
            if (next == null) {
                continue; //stays in root
            }
            state = next;
            //every key word that ends here: this state and its fall-back states
            for (KeyWordsState s = state; s != this; s = s.fallBack) {
                if (s.length > 0) {
                    int start = i - s.length + 1;
                    Integer len = found.get(start);
                    if (len == null || len < s.length) {
                        found.put(start, s.length);
                    }
                }
            }
        }
        return found;
    }
}
