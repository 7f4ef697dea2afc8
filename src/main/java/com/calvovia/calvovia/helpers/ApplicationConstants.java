/*
 * Builds, once per process, the fixed category entries shown for exams and for colleges, each with
 * a numeric id, a label and a drawable, and exposes them through an eagerly created singleton. It
 * also holds two string keys and a public static int that starts at 1 and that any code can
 * change.
 */
package com.calvovia.calvovia.helpers;

import com.calvovia.calvovia.R;
import com.calvovia.calvovia.models.CategoryData;

import java.util.ArrayList;

public class ApplicationConstants {
    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
    public static final String REGISTRATION_COMPLETE = "registrationComplete";
    public static int fileDownloadCount = 1;
    /**
     * Created when the class loads, so the category lists exist before the first getInstance call
     * and are built only once.
     */
    private static ApplicationConstants ourInstance = new ApplicationConstants();
    private ArrayList<CategoryData> examsCategory;
    private ArrayList<CategoryData> collegesCategory;


    public static ApplicationConstants getInstance() {
        return ourInstance;
    }

    private ApplicationConstants() {
        examsCategory=new ArrayList<>();
        collegesCategory=new ArrayList<>();
        // Ids do not follow list order: the exams list holds ids 3, 4, 1, 2, 5, 8 and the colleges
        // list 3, 4, 6, 7, 5, 8, so a position in a list is not its id.
        CategoryData medical=new CategoryData();
        medical.setId(3);
        medical.setName("Medical");
        medical.setImageSource(R.drawable.medical);
        CategoryData engineering=new CategoryData();
        engineering.setId(4);
        engineering.setName("Engineering");
        engineering.setImageSource(R.drawable.engineering);
        CategoryData govt_job=new CategoryData();
        govt_job.setId(1);
        govt_job.setName("Govt. Exams");
        govt_job.setImageSource(R.drawable.govt_jobs);
        CategoryData private_job=new CategoryData();
        private_job.setId(2);
        private_job.setName("Private Exams");
        private_job.setImageSource(R.drawable.private_jobs);
        CategoryData others=new CategoryData();
        others.setId(5);
        others.setName("Others");
        others.setImageSource(R.drawable.others);
        CategoryData favorite=new CategoryData();
        favorite.setId(8);
        favorite.setName("Favorites");
        favorite.setImageSource(R.drawable.gold_star72);
        CategoryData university=new CategoryData();
        university.setId(7);
        university.setName("University");
        university.setImageSource(R.drawable.house);
        CategoryData masters=new CategoryData();
        masters.setId(6);
        masters.setName("Masters");
        masters.setImageSource(R.drawable.degree);
        examsCategory.add(medical);
        examsCategory.add(engineering);
        examsCategory.add(govt_job);
        examsCategory.add(private_job);
        examsCategory.add(others);
        examsCategory.add(favorite);

        // Medical, engineering, others and favorites are the same objects in both lists, so
        // changing one through either list changes it in the other.
        collegesCategory.add(medical);
        collegesCategory.add(engineering);
        collegesCategory.add(masters);
        collegesCategory.add(university);
        collegesCategory.add(others);
        collegesCategory.add(favorite);
    }

    /**
     * Returns the live list, not a copy, so a change a caller makes is seen by every later caller.
     */
    public ArrayList<CategoryData> getExamsCategory() {
        return examsCategory;
    }

    public ArrayList<CategoryData> getCollegesCategory() {
        return collegesCategory;
    }
}
