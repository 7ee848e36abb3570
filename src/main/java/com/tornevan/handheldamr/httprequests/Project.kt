package com.tornevan.handheldamr.httprequests

/**
 * Representation of a project from the server response.
 * [id]: id for the project
 * [name]: name for the project
 * [type]: type for the project
 * [connect_project_status]: status for the project
 */
class Project
    (id: String,
     name: String,
     type: String,
     connect_project_status: String)
{
    // The id and name parameters are stored under the names project_id and project_name.
    var project_id: String = id
    var project_name: String = name
    var connect_project_status: String = connect_project_status
    var type: String = type
}
