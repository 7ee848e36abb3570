/*
 * Plain holder of one task's pin and script fields.
 */
package com.tornevan.handheldamr.httprequests

class Task(var pin: String,
           var pinId: Int,
           var scriptId: String,
           var scriptNumber: String,
           var script_name: String)
