/*
 * Holds two public mutable strings, first and second. The three-argument constructor keeps its
 * first and last arguments, and only second has a setter.
 */
package app.db;

public class StringPair {
        public String first;
        public String second;

        // the middle argument is not stored
        public StringPair(String first, String link, String second) {

            this.first = first;
            this.second = second;
        }

        public String getSecond() {
            return second;
        }

        public String getFirst() {
            return first;
        }

     public void setSecond(String second) {
     this.second = second;
     }
    }
