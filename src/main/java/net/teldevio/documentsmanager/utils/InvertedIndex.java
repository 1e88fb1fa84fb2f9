package net.teldevio.documentsmanager.utils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

/**
 * This class implements an Inverted Textual Index
 * The index is generated for an List of objects.
 * On every object you specify a list of members which should be analyzed
 */
public class InvertedIndex {
    String TAG = InvertedIndex.class.getSimpleName();
    private int minLength = 2;
    private int maxLength = 45;
    /**
     * ".-/" inside the class is a range covering '.' and '/', and the escaped hyphen adds '-'.
     * With "+", a run of separators splits once: "my-file_v2.pdf" gives "my", "file", "v2", "pdf".
     * A leading separator yields an empty first word.
     */
    private String splitRegex = "[.-/ :_\\-?&=(),%~'{}+#\\[\\]]+";
    private boolean numbersNotAllowed = true;
    /**
     * Kept sorted by term with no duplicate terms, and each term carries the set of objects that
     * contained it.
     */
    private LinkedList<Term> index;
    /**
     * Null means the next search scans the full index. After a search it holds the matched terms,
     * so the following query only narrows those results until reset() is called.
     */
    private InvertedIndex currentSearchIndex;
    private HashSet<String> exclusion;

    public InvertedIndex() {
        index = new LinkedList<InvertedIndex.Term>();
    }

    // Internal methods to build up the index.
    // The insert methods keep the index sorted using binary search

    private void insert(Term t) {
        if (index.size() == 0) {
            index.add(t);
            return;
        }

        // Binary search. When the loop ends without a match, middle is the last probed slot and
        // the term goes just before or after it. Example: [b, d] plus c probes b then d, and c
        // lands at 1, giving [b, c, d].
        int low = 0;
        int high = index.size() - 1;
        int middle = 0;

        while (low <= high) {
            middle = (low + high) / 2;

            if (t.term.compareTo(index.get(middle).term) > 0) {
                low = middle + 1;
            } else if (t.term.compareTo(index.get(middle).term) >= 0) {
                return;
            } else {
                high = middle - 1;
            }
        }

        Term tmid = index.get(middle);

        if (t.term.compareTo(tmid.term) < 0)
            index.add(middle, t);
        else
            index.add(middle + 1, t);
    }

    private void insert(String term, Object o) {
        // A null word is ignored rather than added.
        if (term == null)
            return;

        if (index.size() == 0) {
            index.add(new Term(term, o));
            return;
        }

        int low = 0;
        int high = index.size() - 1;
        int middle = 0;

        while (low <= high) {
            middle = (low + high) / 2;

            if (term.compareTo(index.get(middle).term) > 0) {
                low = middle + 1;
            } else if (term.compareTo(index.get(middle).term) >= 0) {
                // An existing term gains the object. The set keeps one entry even if the same
                // object is added again.
                index.get(middle).addObject(o);
                return;
            } else {
                high = middle - 1;
            }
        }

        Term tmid = index.get(middle);

        if (term.compareTo(tmid.term) < 0)
            index.add(middle, new Term(term, o));
        else
            index.add(middle + 1, new Term(term, o));
    }

    private void sort() {
        Comparator<Term> c = new Comparator<Term>() {
            @Override
            public int compare(Term lhs, Term rhs) {
                return lhs.term.compareTo(rhs.term);
            }
        };

        Collections.sort(index, c);
    }

    private void createExclusionSet() {
        exclusion = new
                HashSet<String>();
        exclusion.add("http");
        exclusion.add("html");
        exclusion.add("htm");
        exclusion.add("mp3");
        exclusion.add("mp4");
        exclusion.add("jpg");
        exclusion.add("jpeg");
    }

    private boolean isValid(String string) {
        // Digit stripping can leave nothing or a stub: "123" becomes "" and "v2" becomes "v", both
        // rejected with the default minLength of 2.
        if (string.equals(""))
            return false;

        // at least minLength and
        if (string.length() < minLength)
            return false;

        // at most maxLength and
        if (string.length() > maxLength)
            return false;

        // is not a stopword
        if (exclusion.contains(string)) {
            // Words arrive already lowercased from add(), so exclusion entries must be lowercase
            // to match.
            return false;
        }
        return true;
    }

    // public methods to work with the index.

    /**
     * Adds a new object to the index.
     *
     * @param obj        object to add
     * @param attributes list of members, which should be taken in account.
     * @throws SecurityException
     * @throws NoSuchFieldException
     * @throws IllegalArgumentException
     * @throws IllegalAccessException
     */
    public void add(Object obj, String[] attributes) throws SecurityException,
            NoSuchFieldException, IllegalArgumentException, IllegalAccessException {

        // Builds the default stopword set on first use unless setExclusion supplied one. isValid
        // needs it to be non-null.
        if (exclusion == null)
            createExclusionSet();

        String[] fieldContent = new String[attributes.length];

        for (int i = 0; i < attributes.length; i++) {
            Field field = getField(attributes[i], obj);
            // Allows reading private fields. Each named field must hold a String or the cast below
            // throws ClassCastException.
            field.setAccessible(true);

            String content = (String) field.get(obj);

            // A null field contributes no words, and the remaining attributes are still processed.
            if (content == null) {
                continue;
            }

            // Indexed terms are lowercase, and search lowercases the query words to compare.
            fieldContent[i] = content.toLowerCase().trim();
            String[] words = fieldContent[i].split(splitRegex);

            for (String word : words) {

                if (numbersNotAllowed) {
                    word = word.replaceAll("[0-9]+", "");
                }

                if (isValid(word)) {
                    insert(word, obj);
                }
            }
        }
    }

    private Field getField(String name, Object o) throws NoSuchFieldException {
        Class currentClass = o.getClass();
        // Walks up superclasses so inherited fields are found, stopping before Object. A name not
        // found anywhere throws NoSuchFieldException.
        while (currentClass != null && !currentClass.equals(Object.class)) {
            try {
                return currentClass.getDeclaredField(name);
            } catch (NoSuchFieldException e) {
                currentClass = currentClass.getSuperclass();
            }
        }
        throw new NoSuchFieldException();
    }

    /**
     * This method lookups in the index
     *
     * @param query String to lookup in the index
     * @return List of Objects which are matching to the String
     */
    public List<Object> search(String query) {
        String[] terms = query.split(splitRegex);
        // An empty query returns null, not an empty list.
        if (query.equals(""))
            return null;

        // If there is no currentSearch Index set current Index
        LinkedList<Term> currentSearchList;

        if (currentSearchIndex == null) {
            currentSearchIndex = new InvertedIndex();
            currentSearchList = index;
        } else {
            currentSearchList = currentSearchIndex.index;
        }

        HashSet<Object> resultsSet = new HashSet<Object>();

        for (Term t : currentSearchList) {

            for (String word : terms) {

                // Substring match, so "doc" matches both "doc" and "document".
                if (t.term.equalsIgnoreCase(word) || t.term.contains(word.toLowerCase())) {
                    resultsSet.add(t.objects);
                    // Matched terms are copied into the narrowing index. insert(Term) skips a term
                    // already present there.
                    currentSearchIndex.insert(t);
                }
            }
        }

        return new ArrayList<Object>(resultsSet);
    }

    private String buildSearchRegex(String[] terms) {
        String regex = "";

        for (String term : terms) {
            regex += String.format("(?=%s)", term);
        }

        return regex;
    }

    /**
     * This method resets the temporary search index
     */
    public void reset() {
        this.currentSearchIndex = null;
    }

    @Override
    public String toString() {
        String invIndex = "";
        for (Term i : index) {
            invIndex += i.toString();
        }

        return invIndex;
    }

    public int getMinLength() {
        return minLength;
    }

    /**
     * Sets the minimum length of a word which will be included to the index
     * Default = 2
     *
     * @param minSize
     */
    public void setMinSize(int minSize) {
        // Like the other setters, this affects only words indexed after the call. Existing terms
        // stay as they are.
        this.minLength = minSize;
    }

    public int getMaxLength() {
        return maxLength;
    }

    /**
     * Sets the maximum length of a word which will be included to the index
     * Default = 45
     *
     * @param maxLength
     */
    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public String getSplitRegex() {
        return splitRegex;
    }

    /**
     * Sets the parse regex for creating the index.
     *
     * @param splitRegex
     */
    public void setSplitRegex(String splitRegex) {
        // Also used to split queries in search(), so a change applies there immediately.
        this.splitRegex = splitRegex;
    }

    public HashSet<String> getExclusion() {
        return exclusion;
    }

    /**
     * Sets the word blacklist which will be excluded from index creation.
     *
     * @param exclusion
     */
    public void setExclusion(HashSet<String> exclusion) {
        this.exclusion = exclusion;
    }

    public boolean getNumbersNotAllowed() {
        return numbersNotAllowed;
    }

    /**
     * Sets if digits should be removed from words before they are indexed.
     * Default = true
     *
     * @param numbersNotAllowed
     */
    public void setNumbersNotAllowed(boolean numbersNotAllowed) {
        this.numbersNotAllowed = numbersNotAllowed;
    }

    public int size() {
        // Counts distinct terms, not indexed objects.
        return index.size();
    }

    // Terms ########################################################

    private class Term implements Comparable {
        String term;
        HashSet<Object> objects;

        public Term(String term, Object o) {
            this.term = term;
            objects = new HashSet<Object>();
            objects.add(o);
        }

        public void addObject(Object obj) {
            objects.add(obj);
        }

        @Override
        public String toString() {
            // Pads the term to 17 characters and then shows its object count, e.g. "file
            // : 3".
            return String.format("%-17s: %s\n", term, objects.size());
        }

        @Override
        public int compareTo(Object o) {
            return compareTo(((Term) o).term);
        }
    }
}
